/*
 * Plays a numbered series of drawable resources, splash_0, splash_1 and so on, as full-screen
 * images that cross-fade inside a ViewSwitcher, then reports the end through SplashCallback. Each
 * showSplash call loads the next drawable scaled to the screen size cached in ScreenMetrics,
 * builds the switcher from the jam_splash layout on the first call, puts the image into whichever
 * of the two views is hidden, and hands 2000 to a DelayTask wrapped around a DelayTaskListener for
 * this screen. When no further drawable loads, both bitmaps are recycled, the views are dropped
 * and onSplashFinished is called. The remaining static PackageManager and intent helpers return
 * -1, an empty string, null or an empty list when the context, package manager or package lookup
 * is missing.
 */
package com.elvorix.asset;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.elvorix.asset.resource.BitmapLoader;
import com.elvorix.asset.resource.LayoutBuilder;

public class SplashScreen {
	private Activity activity;
	/**
	 * Suffix of the next splash_N resource to try; it advances on every lookup, whether or not the
	 * drawable exists.
	 */
	private int splashIndex;
	private ImageView firstImage;
	private ImageView secondImage;
	private LayoutBuilder provider;
	private BitmapLoader loader;
	private SplashCallback callback;
	/**
	 * Null until the first drawable loads and the layout is built, so showSplash uses it to tell
	 * the first call from later ones; cleared again when the sequence ends.
	 */
	private ViewSwitcher switcher;
	private SplashConfig config;
	/**
	 * Last drawable loaded by showSplash, the same one the displayed ImageView holds.
	 */
	private BitmapDrawable splashDrawable;

	private SplashScreen() {
		this.splashIndex = 0;
		this.firstImage = null;
		this.secondImage = null;
		this.switcher = null;
		this.splashDrawable = null;
	}

	public SplashScreen(Activity activity, LayoutBuilder provider, SplashCallback callback) {
		this();
		this.provider = provider;
		// The provider must be non-null; its loader is taken once here and used for the layout and
		// animations in showSplash.
		this.loader = provider.getLoader();
		this.activity = activity;
		this.callback = callback;
	}

	public static int getVersionCode(Context context) {
		// -1 stands for no context, no package manager or an unknown package name.
		int versionCode = -1;
		if(context != null) {
			PackageManager packageManager = context.getPackageManager();
			if(packageManager != null) {
				try {
					PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
							0);
					if(packageInfo != null) {
						versionCode = packageInfo.versionCode;
					}
				}
				catch(PackageManager.NameNotFoundException e) {
					Logger.logException(e);
				}
			}
		}
		return versionCode;
	}

	private static Intent createComponentIntent(Intent intent, ResolveInfo info) {
		String className;
		String packageName;
		// Prefers activity, then service, then provider info; providerInfo is read without a
		// check, so the ResolveInfo must carry one of the three.
		if(info.activityInfo != null) {
			packageName = info.activityInfo.packageName;
			className = info.activityInfo.name;
		} else {
			if(info.serviceInfo != null) {
				packageName = info.serviceInfo.packageName;
				className = info.serviceInfo.name;
			} else {
				packageName = info.providerInfo.packageName;
				className = info.providerInfo.name;
			}
		}
		// Copies the caller's intent and pins it to that one component, making it explicit.
		Intent result = new Intent(intent);
		result.setComponent(new ComponentName(packageName, className));
		return result;
	}

	public static ApplicationInfo getApplicationInfo(Context context, int flags) {
		if(context != null) {
			PackageManager packageManager = context.getPackageManager();
			if(packageManager != null) {
				try {
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.
							getPackageName(), flags);
					return applicationInfo;
				}
				catch(PackageManager.NameNotFoundException e) {
					Logger.logException(e);
				}
			}
		}
		return null;
	}

	private BitmapDrawable loadSplashDrawable(int resourceId) {
		BitmapDrawable drawable = null;
		// A resource id of 0 yields null without touching the screen cache.
		if(resourceId != 0) {
			try {
				final Activity currentActivity = activity;
				// The screen is measured only while the shared cache is empty and the pair is
				// reused for every later splash; getRealMetrics is called only from API 17 on,
				// otherwise the new DisplayMetrics is cached as created.
				if(ScreenMetrics.screenSize == null) {
					DisplayMetrics metrics = new DisplayMetrics();
					if(Build.VERSION.SDK_INT >= 17) {
						currentActivity.getWindowManager().getDefaultDisplay().
								getRealMetrics(metrics);
					}
					int[] size = new int[2];
					size[0] = metrics.widthPixels;
					size[1] = metrics.heightPixels;
					ScreenMetrics.screenSize = size;
				}
				int[] screenSize = ScreenMetrics.screenSize;
				Bitmap bitmap = BitmapLoader.decodeBitmap(activity.getResources(), resourceId,
						screenSize[0], screenSize[1]);
				if(bitmap != null) {
					drawable = new BitmapDrawable(activity.getResources(), bitmap);
				}
			}
			catch(OutOfMemoryError error) {
				Logger.error(error.toString());
			}
			catch(Exception e) {
				Logger.logException(e);
				Logger.error(e.toString());
			}
		}
		return drawable;
	}

	public static String getMetaData(Context context, String key) {
		String value = "";
		if(context != null) {
			PackageManager packageManager = context.getPackageManager();
			if(packageManager != null) {
				try {
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.
									getPackageName(),
								PackageManager.GET_META_DATA);
					if((applicationInfo != null)
							&& (applicationInfo.metaData != null)) {
						// Bundle.getString gives null for a missing key or a non-string value, so
						// this method can return null as well as the empty string.
						value = applicationInfo.metaData.getString(key);
					}
				}
				catch(PackageManager.NameNotFoundException e) {
					Logger.logException(e);
				}
			}
		}
		return value;
	}

	private static String getMetaDataOrDefault(Context context, String key, String
			defaultValue) {
		// TextUtils.isEmpty treats null and empty alike; the metadata is then looked up a second
		// time to return it.
		if(TextUtils.isEmpty(getMetaData(context, key))) {
			return defaultValue;
		}
		return getMetaData(context, key);
	}

	public static java.util.List queryActivities(Context context, Intent intent) {
		List list = new ArrayList();
		if(context != null) {
			if(intent != null) {
				PackageManager packageManager = context.getPackageManager();
				if(packageManager != null) {
					// The list stays empty when the context, intent or package manager is null.
					list = packageManager.queryIntentActivities(intent, 0);
				}
			}
		}
		return list;
	}

	/**
	 * Recycles the bitmap behind a BitmapDrawable unless it is already recycled; the view keeps
	 * the drawable, so it needs a new one before it draws again. Other drawable types are left
	 * alone.
	 */
	private static void recycleImage(ImageView imageView) {
		if(imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if(drawable != null) {
				if((drawable instanceof BitmapDrawable)) {
					BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
					final Bitmap bitmap = bitmapDrawable.getBitmap();
					if(!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
		}
	}

	public static boolean openApkUri(Context context, Uri uri) {
		if(context != null) {
			if(uri != null) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				// The flag lets a context that is not an Activity start the installer; true only
				// means the intent was started, not that anything was installed.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}
		}
		return false;
	}

	private static boolean installApkFile(Context context, File file) {
		// Requires a regular existing file; directories and missing paths give false without
		// starting anything.
		if(file != null) {
			if(file.isFile()) {
				if(file.exists()) {
					Uri uri = Uri.fromFile(file);
					if(context != null) {
						if(uri != null) {
							Intent intent = new Intent("android.intent.action.VIEW");
							intent.setDataAndType(uri,
									"application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
							return true;
						}
					}
					return false;
				}
			}
		}
		return false;
	}

	public static Intent resolveUniqueActivity(Context context, Intent intent) {
		List list = new ArrayList();
		if(context != null) {
			if(intent != null) {
				PackageManager packageManager = context.getPackageManager();
				if(packageManager != null) {
					list = packageManager.queryIntentActivities(intent, 0);
				}
			}
		}
		// Only an unambiguous match is resolved: zero or several activities give null.
		if((list != null) &&
				(list.size() == 1)) {
			return createComponentIntent(intent, ((ResolveInfo) list.get(0)));
		}
		return null;
	}

	public static PackageInfo getPackageInfo(Context context, String packageName) {
		if(context != null) {
			PackageManager packageManager = context.getPackageManager();
			if(packageManager != null) {
				try {
					PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
					return packageInfo;
				}
				catch(PackageManager.NameNotFoundException e) {
					Logger.logException(e);
				}
			}
		}
		return null;
	}

	public static String getVersionName(Context context) {
		if(context != null) {
			PackageManager packageManager = context.getPackageManager();
			if(packageManager != null) {
				try {
					PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
					if(packageInfo != null) {
						return packageInfo.versionName;
					}
				}
				catch(PackageManager.NameNotFoundException e) {
					Logger.logException(e);
				}
			}
		}
		// The empty string stands for any lookup failure; a package without a version name can
		// still give null.
		return "";
	}

	/**
	 * Same teardown as the end path of showSplash: recycles both images, drops the views and
	 * switcher, then notifies the callback.
	 */
	private void release() {
		if(firstImage != null) {
			Drawable drawable = firstImage.getDrawable();
			if(drawable != null) {
				if((drawable instanceof BitmapDrawable)) {
					BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if(!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
		}
		if(secondImage != null) {
			Drawable drawable = secondImage.getDrawable();
			if(drawable != null) {
				if((drawable instanceof BitmapDrawable)) {
					BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if(!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
		}
		firstImage = null;
		secondImage = null;
		switcher = null;
		callback.onSplashFinished();
	}

	public static android.content.Intent resolveDefaultActivity(Context context, android.content.Intent intent) {
		List list = new ArrayList();
		if(context != null) {
			if(intent != null) {
				PackageManager packageManager = context.getPackageManager();
				if(packageManager != null) {
					list = packageManager.queryIntentActivities(intent, 0);
				}
			}
		}
		// Takes the first match in the order the package manager returns, however many there are.
		if((list != null) &&
				(list.size() > 0)) {
			return createComponentIntent(intent, ((ResolveInfo) list.get(0)));
		}
		return null;
	}

	public static android.content.pm.PackageInfo getOwnPackageInfo(Context context) {
		if(context == null) {
			return null;
		} else {
			return getPackageInfo(context, context.getPackageName());
		}
	}

	private static String getDeviceModel() {
		String model = Build.MODEL;
		if(!TextUtils.isEmpty(model)) {
			// Removes spaces, tabs and ampersands, so "AB 12&X" becomes "AB12X"; a null or empty
			// model is returned unchanged.
			model = model.replaceAll(" |\\t|&", "");
		}
		return model;
	}

	private static boolean isSystemApp(Context context, String packageName) {
		if(context != null) {
			if(!TextUtils.isEmpty(packageName)) {
				PackageManager packageManager = context.getPackageManager();
				if(packageManager != null) {
					try {
						ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
						if((applicationInfo != null)
								&&
								((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)) {
							return true;
						}
					}
					catch(PackageManager.NameNotFoundException e) 						{
						Logger.logException(e);
					}
				}
			}
		}
		return false;
	}

	private static String getOsVersion() {
		String release = Build.VERSION.RELEASE;
		if(!TextUtils.isEmpty(release)) {
			// Same stripping as the device model, so "10 beta" becomes "10beta".
			return release.replaceAll(" |\\t|&", "");
		}
		return release;
	}

	public static java.util.List getInstalledPackages(Context context) {
		java.util.List list = new ArrayList();
		if(context != null) {
			PackageManager packageManager = context.getPackageManager();
			if(packageManager != null) {
				list = packageManager.getInstalledPackages(0);
			}
		}
		return list;
	}

	private static void uninstallPackage(Context context, String packageName) {
		if(context != null) {
			if(!TextUtils.isEmpty(packageName)) {
				Intent intent = new Intent("android.intent.action.DELETE");
				// The package: URI names the target of the DELETE action; the uninstall itself is
				// left to whatever activity handles it.
				intent.setData(Uri.parse((("package:" + packageName))));
				context.startActivity(intent);
			}
		}
	}

	private static String getAppLabel(Context context) {
		String str = "";
		if(context != null) {
			// Reads the label from ApplicationInfo and falls back to PackageInfo.applicationInfo;
			// if both fail, the empty string is returned.
			ApplicationInfo applicationInfo = getApplicationInfo(context, 0);
			if(applicationInfo != null) {
				str = applicationInfo.loadLabel(context.getPackageManager()).toString();
			} else {
				PackageInfo packageInfo;
				if(context == null) {
					packageInfo = null;
				} else {
					packageInfo = getPackageInfo(context, context.getPackageName());
				}
				if((packageInfo != null) && (packageInfo.applicationInfo != null)) {
					return packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
				}
			}
		}
		return str;
	}

	private static boolean isPackageInstalled(Context context, String packageName) {
		if(context != null) {
			if((!TextUtils.isEmpty(packageName))) {
				// Lists every installed package and compares names ignoring case, so "Com.Example"
				// matches "com.example".
				java.util.List installedPackages = new ArrayList();
				if(context != null) {
					PackageManager packageManager = context.getPackageManager();
					if(packageManager != null) {
						installedPackages = packageManager.getInstalledPackages(0);
					}
				}
				if((installedPackages == null || installedPackages.isEmpty())) {
					return false;
				}
				java.util.Iterator iter = installedPackages.iterator();
				while(iter.hasNext()) {
					if(packageName.equalsIgnoreCase(((PackageInfo) iter.next()).packageName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static android.graphics.drawable.Drawable getAppIcon(Context context) {
		android.graphics.drawable.Drawable drawable = null;
		if(context != null) {
			// Same two-step lookup as getAppLabel; null when neither source gives application
			// info.
			ApplicationInfo applicationInfo = getApplicationInfo(context, 0);
			if(applicationInfo != null) {
				drawable = applicationInfo.loadIcon(context.getPackageManager());
			} else {
				PackageInfo packageInfo;
				if(context == null) {
					packageInfo = null;
				} else {
					packageInfo = getPackageInfo(context, context.getPackageName());
				}
				if((packageInfo != null) && (packageInfo.applicationInfo != null)) {
					return packageInfo.applicationInfo.loadIcon(context.getPackageManager());
				}
			}
		}
		return drawable;
	}

	private static java.util.List queryActivitiesByAction(Context context, String action) {
		// The intent carries only the action, so any activity whose filter matches it is listed.
		Intent intent = new Intent();
		intent.setAction(action);
		java.util.List list = new ArrayList();
		if(context != null) {
			PackageManager packageManager = context.getPackageManager();
			if(packageManager != null) {
				list = packageManager.queryIntentActivities(intent, 0);
			}
		}
		return list;
	}

	private static Intent resolveUniqueByAction(Context context, String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		java.util.List arrayList = new ArrayList();
		if(context != null) {
			PackageManager packageManager = context.getPackageManager();
			if(packageManager != null) {
				arrayList = packageManager.queryIntentActivities(intent, 0);
			}
		}
		// Exactly one match yields an explicit intent; none or several give null.
		if((arrayList != null) && (arrayList.size() == 1)) {
			return createComponentIntent(intent, ((ResolveInfo) arrayList.get(0)));
		}
		return null;
	}

	private static Intent resolveDefaultByAction(Context context, String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		java.util.List arrayList = new ArrayList();
		if(context != null) {
			PackageManager packageManager = context.getPackageManager();
			if(packageManager != null) {
				arrayList = packageManager.queryIntentActivities(intent, 0);
			}
		}
		// First match wins, as in resolveDefaultActivity.
		if((arrayList != null) && (arrayList.size() > 0)) {
			return createComponentIntent(intent, ((ResolveInfo) arrayList.get(0)));
		}
		return null;
	}

	public final void showSplash() {
		BitmapDrawable loadSplashDrawable = null;
		try {
			// getIdentifier returns 0 for a missing drawable, which ends the sequence; the index
			// advances as soon as the lookup returns, even if nothing is found.
			int identifier = activity.getResources().getIdentifier("splash_" + splashIndex, "drawable", activity.getPackageName());
			splashIndex++;
			if(identifier != 0) {
				this.splashDrawable = loadSplashDrawable(identifier);
				loadSplashDrawable = this.splashDrawable;
			} else {
				loadSplashDrawable = null;
			}
		} catch(Exception exception) {
			Logger.logException(exception);
			Logger.error(exception.toString());
		}
		// Null here covers a missing resource, a failed decode or an exception: bitmaps are
		// recycled, views dropped and the callback fires.
		if(loadSplashDrawable == null) {
			recycleImage(firstImage);
			recycleImage(secondImage);
			firstImage = null;
			secondImage = null;
			switcher = null;
			callback.onSplashFinished();
			return;
		}
		// Built only on the first call that has a drawable; a failure here still ends the sequence
		// through the callback.
		if(switcher == null) {
			try {
				View inflate = loader.inflateLayout(provider, "jam_splash");
				activity.setContentView(inflate);
				firstImage = (ImageView) inflate.findViewWithTag("splashscreen0");
				secondImage = (ImageView) inflate.findViewWithTag("splashscreen1");
				switcher = new ViewSwitcher(activity);
				LinearLayout linearLayout = (LinearLayout) inflate;
				// The inflated root must be a LinearLayout; its children are removed first because
				// a view that still has a parent cannot be added to the switcher.
				linearLayout.removeAllViews();
				linearLayout.addView(switcher);
				switcher.addView(firstImage);
				switcher.addView(secondImage);
				Animation fadeIn = loader.loadAnimation(activity, "jam_fadein");
				Animation fadeOut = loader.loadAnimation(activity, "jam_fadeout");
				switcher.setInAnimation(fadeIn);
				switcher.setOutAnimation(fadeOut);
			} catch(Exception e) {
				Logger.logException(e);
				Logger.error(e.toString());
				callback.onSplashFinished();
				return;
			}
		}
		// Fills the hidden child and flips to it, so the fade runs from old image to new. With
		// child 0 showing, the new bitmap goes into secondImage and showNext reveals it; on the
		// next call child 1 is showing, so firstImage is refilled and showPrevious is used. The
		// hidden view's old bitmap is recycled first.
		if(switcher.getDisplayedChild() == 0) {
			recycleImage(secondImage);
			secondImage.setImageDrawable(loadSplashDrawable);
			switcher.showNext();
		} else {
			recycleImage(firstImage);
			firstImage.setImageDrawable(loadSplashDrawable);
			switcher.showPrevious();
		}
		new DelayTask(new DelayTaskListener(this)).execute(new Integer[] {
			Integer.valueOf(2000)
		});
	}
}
