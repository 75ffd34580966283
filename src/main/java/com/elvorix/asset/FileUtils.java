package com.elvorix.asset;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The launcher's folders under the app's own storage and the file work of the update:
 * data (logic.lvl), native (the .so files the game loads), lib (the libraries shipped in the
 * package's assets), dex (downloaded .apk files) and stamp (one file per extracted package lvl).
 */
public class FileUtils {

	private static File dataDir;
	private static File nativeLibDir;
	private static File libDir;
	private static File dexDir;
	private static File stampDir;
	private static String nativeAbi;

	public static void init(Application app) {
		File root = new File(app.getFilesDir(), "jam");
		dataDir = new File(root, "data");
		nativeLibDir = new File(root, "native");
		libDir = new File(root, "lib");
		dexDir = new File(root, "dex");
		stampDir = new File(root, "stamp");
		for (File dir : new File[] {dataDir, nativeLibDir, libDir, dexDir, stampDir}) {
			if (!dir.exists() && !dir.mkdirs()) {
				Logger.error("can not create " + dir.getAbsolutePath());
			}
		}
	}

	public static File getDataDir() {
		return dataDir;
	}

	public static File getNativeLibDir() {
		return nativeLibDir;
	}

	public static File getLibDir() {
		return libDir;
	}

	public static File getDexDir() {
		return dexDir;
	}

	public static File getStampDir() {
		return stampDir;
	}

	/** The ABI whose libraries this device runs ("x86", "armeabi-v7a"), set once it is known. */
	public static String getAbi() {
		return nativeAbi;
	}

	public static void setNativeAbi(String abi) {
		nativeAbi = abi;
	}

	/** Lower-case hex md5 of the file, null when it cannot be read. */
	public static String getMd5(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			Logger.error("md5 of " + file.getAbsolutePath() + " failed: " + e.toString());
			return null;
		}
	}

	/** 0 when the file's md5 is md5 (case ignored), -1 when the file is missing, 1 when it differs. */
	public static int compareMd5(File file, String md5) {
		String actual = getMd5(file);
		if (actual == null) {
			return -1;
		}
		return actual.equalsIgnoreCase(md5) ? 0 : 1;
	}

	public static void readFile(File file, Writer writer) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			copy(new InputStreamReader(in, "UTF-8"), writer);
		}
	}

	public static void writeFile(String content, File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("can not create " + parent.getAbsolutePath());
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			out.write(content);
		}
	}

	public static InputStream openAsset(AssetManager assets, String name) throws IOException {
		return assets.open(name);
	}

	public static void readAssetText(AssetManager assets, String name, Writer writer) throws IOException {
		try (InputStream in = assets.open(name)) {
			copy(new InputStreamReader(in, "UTF-8"), writer);
		}
	}

	/** Reads an asset of the app (the Resources' own assets) as UTF-8 text. */
	public static void readTextResource(Resources resources, String name, Writer writer) throws IOException {
		readAssetText(resources.getAssets(), name, writer);
	}

	/** Copies the asset to target when target is missing, or always when force is set. */
	public static void copyAsset(AssetManager assets, String name, File target, boolean force) throws IOException {
		if (!force && target.exists()) {
			return;
		}
		try (InputStream in = assets.open(name)) {
			copy(in, target);
		}
	}

	static void copy(InputStream in, File target) throws IOException {
		File parent = target.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("can not create " + parent.getAbsolutePath());
		}
		try (OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
	}

	private static void copy(Reader reader, Writer writer) throws IOException {
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) > 0; ) {
			writer.write(buffer, 0, n);
		}
	}

	/** Writes the ABI into the stamp file, which marks the package's libraries as extracted. */
	public static void writeStamp(String abi, File stamp) throws IOException {
		writeFile(abi, stamp);
	}

	/** Deletes a file or a whole folder; a missing one is fine. */
	public static void deleteFile(File file) throws IOException {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		if (!file.delete()) {
			throw new IOException("can not delete " + file.getAbsolutePath());
		}
	}
}
