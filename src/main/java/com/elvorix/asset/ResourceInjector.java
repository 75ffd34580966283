package com.elvorix.asset;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.elvorix.asset.resource.BitmapLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Puts the hot-updated files in the app's way: the package's assets for the launcher to read,
 * the native libraries of the update for the game, and a downloaded .apk as the game's package.
 * Hot update (isEnabled) is on when the package ships its logic manifest, assets/logic.lvl;
 * without one JamLauncher starts the game straight away.
 */
public class ResourceInjector {

	public static boolean isEnabled;

	private static Context appContext;

	public static void initResources(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		try (InputStream in = appContext.getAssets().open("logic.lvl")) {
			isEnabled = true;
		} catch (IOException e) {
			isEnabled = false;
		}
		Logger.info("resource injection " + (isEnabled ? "on" : "off") + " for " + context.getClass().getName());
	}

	/** The assets of the app's package, which the launcher reads its configs and logic.lvl from. */
	public static AssetManager getAppResources() {
		return appContext.getAssets();
	}

	/** A downloaded package (an .apk in the dex folder) when there is one, else the installed one. */
	public static String getApkPath(Context context) {
		File dexDir = FileUtils.getDexDir();
		String[] apks = dexDir == null ? null : dexDir.list();
		if (isEnabled && apks != null) {
			Arrays.sort(apks);
			for (String name : apks) {
				if (name.endsWith(".apk")) {
					return new File(dexDir, name).getAbsolutePath();
				}
			}
		}
		return context.getApplicationInfo().sourceDir;
	}

	/** Loads the updated native libraries of the native folder, in name order. */
	public static void invokeNativeFile(Context context) {
		File[] libs = FileUtils.getNativeLibDir() == null ? null : FileUtils.getNativeLibDir().listFiles();
		if (!isEnabled || libs == null) {
			return;
		}
		Arrays.sort(libs);
		for (File lib : libs) {
			if (!lib.getName().endsWith(".so")) {
				continue;
			}
			try {
				System.load(lib.getAbsolutePath());
				Logger.info("loaded " + lib.getAbsolutePath());
			} catch (UnsatisfiedLinkError e) {
				Logger.error("can not load " + lib.getAbsolutePath() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * The loader of the launcher's own resources (layouts, drawables, strings, animations by name);
	 * a Resources.NotFoundException when the package lacks the launcher layout.
	 */
	public static BitmapLoader createPluginContext(Context context, ClassLoader classLoader) {
		Resources res = context.getResources();
		if (res.getIdentifier("activity_main", "layout", context.getPackageName()) == 0) {
			throw new Resources.NotFoundException("launcher layout activity_main");
		}
		return new BitmapLoader(res, context.getPackageName(), classLoader);
	}

	/** Copies the installed package's libraries (the app's native library folder) into dir. */
	public static void copyNativeLibs(Context context, File dir, boolean force) throws IOException {
		String installed = context.getApplicationInfo().nativeLibraryDir;
		File[] libs = installed == null ? null : new File(installed).listFiles();
		if (libs == null) {
			return;
		}
		for (File lib : libs) {
			File target = new File(dir, lib.getName());
			if (lib.getName().endsWith(".so") && (force || !target.exists())) {
				try (InputStream in = new FileInputStream(lib)) {
					FileUtils.copy(in, target);
				}
			}
		}
	}

	/** Copies the libraries of this device's ABI shipped in the assets (lib/<abi>/) into dir. */
	public static void copyNativeLibs(AssetManager assets, File dir, boolean force) throws IOException {
		String folder = "lib/" + FileUtils.getAbi();
		String[] names = assets.list(folder);
		if (names == null) {
			return;
		}
		for (String name : names) {
			File target = new File(dir, name);
			if (name.endsWith(".so") && (force || !target.exists())) {
				try (InputStream in = assets.open(folder + "/" + name)) {
					FileUtils.copy(in, target);
				}
			}
		}
	}
}
