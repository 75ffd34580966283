/*
 * Drives the launch sequence: it checks the network, reads the packaged configuration, extracts
 * the bundled native libraries and logic manifest, fetches the remote version JSON, and downloads
 * any dex or native library entries that differ from the remote manifest before handing control to
 * the loader. start stores the state listener and loader, then runs checkNetwork,
 * checkEnvironment, loadConfiguration, prepareSystem and loadVersionConfig in that order. The
 * version JSON and the downloads are requested through asynchronous tasks given callback objects,
 * and onVersionJson and onDownloadFinished carry the flow on from those results. packageInfo,
 * remoteVersion, localLogic, remoteLogic and logicFile are each filled by an earlier stage and
 * read by later ones. Failures are shown in dialogs whose action object retries a stage, repairs
 * by deleting extracted files, or quits.
 */
package com.elvorix.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.elvorix.AppContext;
import com.elvorix.asset.AssetInfo;
import com.elvorix.asset.AssetManifest;
import com.elvorix.asset.DownloadItem;
import com.elvorix.asset.FileUtils;
import com.elvorix.asset.JsonFetchTask;
import com.elvorix.asset.LogicDownloadTask;
import com.elvorix.asset.Logger;
import com.elvorix.asset.NetworkType;
import com.elvorix.asset.ResourceInjector;
import com.elvorix.asset.SplashScreen;
import com.elvorix.report.EventReporter;
import com.elvorix.u3dplugins.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class JamLauncher {

	/**
	 * Maps a permission name to 0 while the request is pending, 1 once granted and -1 once denied;
	 * checkPermission fills it and onPermissionResult updates it.
	 */
	private HashMap permissionStates;
	private HashMap callbackParams;
	private int state;
	/**
	 * Error codes are negative and serve as keys into errorMessages for the dialog text, and are
	 * also passed on to the dialog action objects.
	 */
	private static int ERROR_NONE = 0;
	private static int ERROR_LOGIC_IO = -1;
	private static int ERROR_CONFIG = -2;
	private static int ERROR_RESERVED_3 = -3;
	private static int ERROR_VERSION_FETCH = -4;
	private static int ERROR_RESERVED_5 = -5;
	private static int ERROR_ASSET_MISSING = -6;
	private static int ERROR_LOCAL_LOGIC = -7;
	private static int ERROR_LOGIC_START = -10;
	private static int ERROR_DOWNLOAD = -11;
	private static int ERROR_UNKNOWN  = -12;
	private static int ERROR_LOGIC_WRITE = -13;
	private static int ERROR_REPAIR = -14;
	private static int ERROR_RESERVED_15 = -15;
	private static int ERROR_CLEANUP = -16;
	private static int ERROR_NETWORK  = -17;
	private static int ERROR_ENVIRONMENT = -18;
	private static int ERROR_RESERVED_19 = -19;
	private static int ERROR_PERMISSION = -20;
	private static int ERROR_VERSION_CODE = -21;
	/**
	 * Stage codes passed to stateListener.onStateChanged as the launch advances.
	 */
	private static int STAGE_LOAD_CONFIG = 1;
	private static int STAGE_FETCH_VERSION = 2;
	private static int STAGE_COMPARE_VERSION = 3;
	private static int STAGE_FETCH_LOGIC = 4;
	private static int STAGE_DIFF_LOGIC = 5;
	private static int STAGE_DOWNLOAD_PATCH = 6;
	private static int STAGE_APPLY_PATCH = 7;
	private static int STAGE_START_GAME = 8;
	private static int STAGE_INIT_LAUNCHER = 9;
	private static int STAGE_PATCH_AT = 10;

	JamLaunchActivity activity;
	AssetManifest localLogic;
	AssetManifest remoteLogic;
	/**
	 * Maps an Integer error code to the String text shown in error dialogs.
	 */
	HashMap errorMessages;
	/**
	 * Location of logic.lvl in the data directory; it stays null until checkEnvironment sets it,
	 * so prepareSystem and every later stage depend on that step having run.
	 */
	private File logicFile;
	/**
	 * Filled by onVersionJson; loadLocalLogic, fetchRemoteLogic and downloadLogicNodes read it, so
	 * they must run after a successful version parse.
	 */
	RemoteVersion remoteVersion;
	StateListener stateListener;
	Loader loader;
	/**
	 * Filled by loadConfiguration from package.json and platform.json; later stages read the
	 * version code, installed lvl, version URL and game name from it.
	 */
	InstalledPackage packageInfo;

	public JamLauncher() {
	}

	/**
	 * Creates the permission map and error-message table that the dialogs and permission handling
	 * rely on, and keeps the activity used for dialogs, labels and system services.
	 */
	public JamLauncher (JamLaunchActivity activity) {
		this.errorMessages = new ErrorMessages(this);
		this.logicFile = null;
		this.permissionStates = new HashMap();
		this.callbackParams = new HashMap();
		Logger.info("set activity on JamLauncher construct activity:"+( activity==null?"null":activity.toString()));
		this.activity = activity;
	}

	/**
	 * Appends each entry from root's new-asset list whose local file is missing or fails its md5
	 * check to resources, and the matching local File to res2update. The two lists stay
	 * index-aligned, and downloadLogicNodes pairs them by index. The return value is
	 * resources.size(), so it includes anything already in the list.
	 */
	private int collectMismatches(AssetManifest root, AssetManifest base, List resources, List res2update) {
		Logger.info("start verify logic res fom:"+(base==null?" empty ":base.getVersion())+"to:"+root.getVersion());
		List res = new ArrayList();
		root.collectNewAssets(base, res);
		for (int i = 0; i < res.size(); ++i) {
            AssetInfo info = (AssetInfo)res.get(i);
            File target = null;
            File src = null;
            // Only Dex entries and NativeLibrary entries whose name contains the current ABI get a
            // target; everything else leaves target null and is skipped below.
            switch (info.type) {
				case Dex :
                    src = new File(FileUtils.getDexDir(), info.name);
                    // Only the last path segment is kept, so an entry named lib/x86/libfoo.so maps
                    // to libfoo.so directly inside the native library directory.
                    target = new File(FileUtils.getDexDir(), src.getName());
					break;
				case NativeLibrary :
					if(info.name.contains(FileUtils.getAbi())) {
						src = new File(FileUtils.getNativeLibDir().getAbsolutePath(), info.name);
						target = new File(FileUtils.getNativeLibDir().getAbsolutePath(), src.getName());
					}
					break;
				default:
                    Logger.warn("check need upgrade: get unknow type of diffrent logic node "+info.toString());
			}
            if (target == null) {
                continue;
            }
            int r = FileUtils.compareMd5(target, info.md5);
            if(0!=r){//文件不存在或者md5校验出错
                Logger.info("missing match with node:"+info.toString());
                resources.add(info);
                res2update.add(target);
            }
        }
		Logger.info("logic res different:"+resources.size());
		return resources.size();
	}

	// returns the local file of the node when it is missing or its md5 does not match
	private static File findMismatchedFile(AssetInfo info) {
		File target;
		switch (info.type) {
			case NativeLibrary : {
				if (!info.name.contains(FileUtils.getAbi())) {
					return null;
				}
				File src = new File(FileUtils.getNativeLibDir().getAbsolutePath(), info.name);
				target = new File(FileUtils.getNativeLibDir().getAbsolutePath(), src.getName());
				break;
			}
			case Dex : {
				File src = new File(FileUtils.getDexDir(), info.name);
				target = new File(FileUtils.getDexDir(), src.getName());
				break;
			}
			default:
				Logger.warn("check need upgrade: get unknow type of diffrent logic node "+info.toString());
				return null;
		}
		if (FileUtils.compareMd5(target, info.md5) == 0) {
			return null;
		}
		Logger.info("missing match with node:"+info.toString());
		return target;
	}

	/**
	 * Returns the ABI name saved in the stamp file when it exists and can be read. Otherwise it
	 * parses the logic.lvl bundled in the app resources and matches installed .so files against it
	 * by md5. It returns null when that manifest cannot be parsed or no installed library matches.
	 */
	private String readNativeArch(File stampFile)
	{
		if (stampFile.exists()) {
			StringWriter w = new StringWriter();
			try {
				FileUtils.readFile(stampFile, w);
				return w.toString().trim();
			} catch (IOException e) {
				e.printStackTrace();
				Logger.error("read "+stampFile.getAbsolutePath()+" failed.");
				Logger.error(e.toString());
			}
		}
		AssetManifest logic;
		try {
			InputStream input = FileUtils.openAsset(ResourceInjector.getAppResources(), "logic.lvl");
			logic = new AssetManifest();
			logic.parseStream(input);
		} catch(Exception e) {
			
		    e.printStackTrace();
		    Logger.error("read installed logic.lvl from package failed.");
			Logger.error(e.toString());
			return null;
		}
		ApplicationInfo appInfo = activity.getApplicationInfo();
		
        // the arch is the one whose bundled .so is listed in the installed logic.lvl
        for (File f : new File(appInfo.nativeLibraryDir).listFiles()) {
        	// The first .so whose md5 appears in the manifest decides the result: an entry path
        	// containing /x86/ gives x86, and any other matching path gives armeabi-v7a.
        	if (f.getAbsolutePath().endsWith(".so")) {
        		String md5 = FileUtils.getMd5(f);
        		AssetInfo ai = logic.findAssetByMd5(md5);
        		if(null!=ai) {
        			if(ai.name.contains("/x86/")){
        				return "x86";
        			} else {
                        return "armeabi-v7a";
                    }
                }
        	}
        }
		return null;
	}


	/**
	 * Clears the permission bookkeeping and drops the references to the activity, package info and
	 * both manifests.
	 */
	private void cleanupActivity() {
		this.permissionStates.clear();
		this.activity = null;
		Logger.info("cleanup activity on cleanup activity: null");
		this.packageInfo = null;
		this.localLogic = null;
		this.remoteLogic = null;
	}

	/**
	 * Shows REPAIR and QUIT buttons, with the message looked up by error code; the RepairAction
	 * gets the detail text and the code.
	 */
	private void showErrorDialog(int error, String msg) {
		String title = "ERROR";
		String message = (String)this.errorMessages.get(Integer.valueOf(error));
		String leftBtnTxt = "REPAIR";
		String rightBtnTxt = "QUIT";
		RepairAction action = new RepairAction(this, msg, error);
		this.activity.showDialog(title, message, leftBtnTxt, rightBtnTxt, action);
	}

	/**
	 * On a nonzero resultCode, params[1] is read as the detail message, so failure results must
	 * carry at least two parameters; a zero result may carry none.
	 */
	private void onDownloadFinished(int resultCode, Object... params) {
		if (resultCode != 0) {
			
			String msg = (String)params[1];
			int dialogMsg = JamLauncher.ERROR_NONE;
			// Download codes -1 map to ERROR_LOGIC_WRITE, and -2 and -6 map to ERROR_DOWNLOAD,
			// both offered as RETRY. Any other code shows ERROR_UNKNOWN with REPAIR, which
			// onRetryAction treats as a reason to delete the extracted files.
			switch (resultCode) {
			case -1:
				dialogMsg = ERROR_LOGIC_WRITE;
				break;
			case -2:
				dialogMsg = ERROR_DOWNLOAD;
				break;
			case -6:
				dialogMsg = ERROR_DOWNLOAD;
				break;
			default:
				this.activity.showDialog("ERROR", (String)this.errorMessages.get(ERROR_UNKNOWN), "REPAIR", "QUIT", new RepairAction(this, msg, ERROR_UNKNOWN));
				return;
			}
			RetryCallback callback = new RetryCallback(this);
			RetryAction action = new RetryAction(this, msg, dialogMsg, callback);
			this.activity.showDialog("ERROR", (String)this.errorMessages.get(Integer.valueOf(dialogMsg)), "RETRY", "QUIT", action);
			return;
		} 
			EventReporter.report(1003, "");
			try {
				// The remote manifest is written over logicFile only after every download
				// succeeded, so the next loadLocalLogic sees the new version. A write failure
				// offers a retry instead of starting the game.
				if (this.remoteLogic != null) {
					this.remoteLogic.saveTo(this.logicFile);
				}
			} catch (IOException e) {
				Logger.logException(e);
				String msg = e.toString();
				NetworkRetryCallback callback = new NetworkRetryCallback(this);
				RetryAction action = new RetryAction(this, msg, ERROR_LOGIC_IO, callback);
				this.activity.showDialog("ERROR", (String)this.errorMessages.get(Integer.valueOf(ERROR_LOGIC_IO)), "RETRY", "QUIT", action);
				return;
			}
			startGame();
	        return;
	}

	/**
	 * Finishes the activity if one is still attached, then ends the process.
	 */
	static void finishAndExit(JamLauncher launcher) {
			if (launcher.activity != null) {
				launcher.activity.finish();
			}
			System.exit(0);
	}

	/**
	 * Static forwarders that take the launcher as an argument so code outside the instance can
	 * reach these private methods.
	 */
	static void deliverDownloadResult(JamLauncher launcher, int resultCode, Object[] params) {
		launcher.onDownloadFinished(resultCode, params);
	}

	static void askRetry(JamLauncher launcher, String msg, int error, Callback callback) {
		launcher.showRetryDialog(msg, error, callback);
	}

	static void deliverVersionJson(JamLauncher launcher, JSONObject json) {
		launcher.onVersionJson(json);
	}

	/**
	 * Builds a RETRY/QUIT dialog for the error code; the callback passed in decides what RETRY
	 * re-runs.
	 */
	private void showRetryDialog(String msg, int error, Callback callback) {
		String title = "ERROR";
		String message = (String)this.errorMessages.get(Integer.valueOf(error));
		String leftBtnTxt = "RETRY";
		String rightBtnTxt = "QUIT";
		RetryAction action = new RetryAction(this, msg, error, callback);
		this.activity.showDialog(title, message, leftBtnTxt, rightBtnTxt, action);
	}

	/**
	 * An empty or null list skips the download task and goes straight to the success path, which
	 * saves remoteLogic and starts the game.
	 */
	private void downloadLogic(List resources) {
		if ((resources == null) || (resources.size() == 0)) {
			onDownloadFinished(0, new Object[0]);
			return;
		}
		EventReporter.report(1002, "");
		
		int count = resources.size();
		new LogicDownloadTask(this.remoteVersion.resQueryUrl, this.remoteVersion.resUrl, new DownloadCallback(this), new ProgressCallback(this, count)).execute(new List[]{resources});
	}

	/**
	 * Reports STAGE_COMPARE_VERSION first. A "code" field other than "0" ends in a quit-only
	 * dialog. A missing or unparsable required field throws into the catch below, which offers a
	 * retry of the version fetch.
	 */
	private void onVersionJson(JSONObject json) {
		this.stateListener.onStateChanged(STAGE_COMPARE_VERSION, new Object[0]);
		try {
			String code;
			if (json.has("code") && (!(code = json.get("code").toString()).equals("0"))) {
				String msg = "Got version.json error code:" + code;
				this.activity.showDialog("ERROR", (String)this.errorMessages.get(Integer.valueOf(ERROR_VERSION_CODE)), "QUIT", null, new QuitAction(this, msg, ERROR_VERSION_CODE));
				return;
			}
			
			AppUtils.versionJson = json.toString();
			this.remoteVersion = new RemoteVersion();
			this.remoteVersion.logicVersion = Integer.parseInt(json.getString("lvlVersion"));
			this.remoteVersion.resUrl = ((String)json.get("resUrl"));
			// The package name is appended to resQueryUrl, so the download task queries per
			// package.
			this.remoteVersion.resQueryUrl = ((String)json.get("resQueryUrl") + "/" + this.activity.getApplication().getPackageName());
			this.remoteVersion.appVersion = Integer.parseInt(json.getString("appVersion"));
			this.remoteVersion.saUrl = (json.has("saUrl") ? json.getString("saUrl") : null);
			
			// For versionCode 12 and installed lvl 3 this gives 12.3.-, and the remote label with
			// appVersion 13 and logic version 7 gives 13.3.7.
			String localV = String.format("%d.%d.-", Integer.valueOf(this.packageInfo.versionCode), Integer.valueOf(this.packageInfo.installedLvl));
			String remoteV = String.format("%d.%d.%d", Integer.valueOf(this.remoteVersion.appVersion), this.packageInfo.installedLvl, this.remoteVersion.logicVersion);
			this.activity.updateVersionLabels(localV, remoteV);
			String url;
			Logger.info("remote version info => remoteLogicVersion:"+remoteVersion.logicVersion);
			Logger.info("remote version info => resUrl:"+remoteVersion.resUrl);
			Logger.info("remote version info => resQueryUrl:"+remoteVersion.resQueryUrl);
			Logger.info("remote version info => appVersion:"+remoteVersion.appVersion);
			if ((this.remoteVersion.saUrl == null) || (this.remoteVersion.saUrl.isEmpty())) {
				// keep scheme and host of the version url, up to the third '/'
				url = this.packageInfo.versionUrl;
				int from = url.indexOf("/") + 1;
				from = url.indexOf("/", from) + 1;
				int pos = url.indexOf("/", from);
				url = ((pos < 0 ? url : url.substring(0, pos)) + "/sa/1.gif");
			} else {
				url = this.remoteVersion.saUrl;
			}
			// Event 1000 is sent only after the reporting URL is set from saUrl or the derived
			// value.
			EventReporter.setUrl(url);
			EventReporter.report(1000, "");                                                                                                                    
		} catch (Exception e) {
			Logger.logException(e);
			String msg = e.toString();
			Callback callback = new JsonRetryAction(this);
			this.activity.showDialog("ERROR", (String)this.errorMessages.get(Integer.valueOf(ERROR_VERSION_FETCH)), "RETRY", "QUIT", new RetryAction(this, msg, ERROR_VERSION_FETCH, callback));
			return;
		}
		// loadLocalLogic formats remoteVersion fields, so it must follow the parse above; it
		// returns false only after showing its own dialog.
		if(!loadLocalLogic()) {
			Logger.error("can not load local logic file , abort process!"+this.remoteVersion.appVersion);
			return ;
		} 
		// A missing local manifest leaves localLogic null and an older version needs the remote
		// manifest. An equal or newer one is trusted only if all its files still match, otherwise
		// the remote manifest is fetched to repair them.
		if ((this.localLogic == null) || (this.localLogic.getVersion() < this.remoteVersion.logicVersion)) {
				fetchRemoteLogic();
			} else if (verifyLocalLogic(this.localLogic)) {       
				startGame();
			} else {
				fetchRemoteLogic();
			}

	    return;
	}
	
	/**
	 * Passes a null base so every dex and native entry of the manifest is checked. On any mismatch
	 * it deletes logicFile and every mismatched file that exists, and returns false. Exceptions
	 * during deletion are only printed.
	 */
	private boolean verifyLocalLogic(AssetManifest logic) {
		List resources = new ArrayList();
		List res2update = new ArrayList();
        int resourcesCount = collectMismatches(logic, null, resources, res2update);
        if(resourcesCount>0){
            try {
                this.logicFile.delete();
                for (File f : (List<File>)res2update) {
                	if (f.exists()) {
						f.delete();
					}
                }
                
            } catch (Exception e) {
        		e.printStackTrace();
        		e.toString();
        	}
        	return  false;
        }
		return true;
	}

	/**
	 * Wi-Fi and every mobile subtype map to a non-NO type, so only the absence of an active
	 * network, or an active network of another type, leads to the retry dialog. Otherwise the flow
	 * moves on to checkEnvironment.
	 */
	final void checkNetwork() 
	{
		Context context = this.activity.getBaseContext();
		NetworkType mNetWorkType = NetworkType.NO;
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_WIFI) {
				mNetWorkType = NetworkType.WIFI;
			} else if (nType == ConnectivityManager.TYPE_MOBILE) {
				int nSubType = networkInfo.getSubtype();
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				boolean isRoaming = telephonyManager.isNetworkRoaming();
				if (nSubType == TelephonyManager.NETWORK_TYPE_LTE && !isRoaming) {
					mNetWorkType = NetworkType.M4G;
				} else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
						|| nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
						|| nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0 && !isRoaming) {
					mNetWorkType = NetworkType.M3G;
				} else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
						|| nSubType == TelephonyManager.NETWORK_TYPE_EDGE) {
					mNetWorkType = NetworkType.M2G;
				} else {
					mNetWorkType = NetworkType.M2G;
				}
			}
		}

		if (mNetWorkType == NetworkType.NO) {
			Callback callback = new NetworkErrorAction(this);
			this.activity.showDialog("ERROR",
					(String) this.errorMessages.get(Integer.valueOf(ERROR_NETWORK)), "RETRY", "QUIT",
					new RetryAction(this, "invalid network", ERROR_NETWORK, callback));
		} else {

			checkEnvironment(0, "success");
		}
	}

	/**
	 * Shows a single QUIT button, because the right button text is null.
	 */
	private void showQuitDialog(int error, String msg) {
		String title = "ERROR";
		String message = (String)this.errorMessages.get(Integer.valueOf(error));
		String leftBtnTxt = "QUIT";
		String rightBtnTxt = null;
		QuitAction action = new QuitAction(this, msg, error);
		this.activity.showDialog(title, message, leftBtnTxt, rightBtnTxt, action);
	}

	/**
	 * Proceeds directly when write storage is granted. Otherwise it marks both storage permissions
	 * as pending and requests them with code 100, which onPermissionResult looks for. An exception
	 * becomes an environment failure with a retry dialog.
	 */
	private void checkPermission() {
		try {
			int res = ActivityCompat.checkSelfPermission(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE");
			if (res == PackageManager.PERMISSION_GRANTED) {
				checkEnvironment(0, "check permission success");
			}else {
				this.permissionStates.put("android.permission.READ_EXTERNAL_STORAGE", Integer.valueOf(0));
				this.permissionStates.put("android.permission.WRITE_EXTERNAL_STORAGE", Integer.valueOf(0));
				ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
			}
		} catch (Exception e) {
			Logger.logException(e);
			checkEnvironment(-1, e.toString());
		}
	}

	/**
	 * A nonzero code only shows the environment retry dialog. A zero code loads the configuration
	 * and, when ResourceInjector.isEnabled is false, completes the loader at once without any
	 * version check or download.
	 */
	private void checkEnvironment(int code, String msg) 
	{
		if (code != 0) {
			String message = "invalid check environment " + msg;
			Callback callback = new EnvRetryAction(this);
			this.activity.showDialog("ERROR",
					(String) this.errorMessages.get(Integer.valueOf(ERROR_ENVIRONMENT)), "RETRY", "QUIT",
					new RetryAction(this, message, ERROR_ENVIRONMENT, callback));
			return;
		}
		if (!loadConfiguration()) {
			return;
		}
		
		if(!ResourceInjector.isEnabled) {
			this.stateListener.onStateChanged(STAGE_APPLY_PATCH, new Object[0]);
			try {
				this.stateListener.onStateChanged(STAGE_START_GAME, new Object[0]);
				this.loader.complete(0);
			} catch (Exception e) {
				Logger.logException(e);
				String message = e.toString();
				this.activity.showDialog("ERROR", (String)this.errorMessages.get(Integer.valueOf(ERROR_LOGIC_START)), "QUIT", null, new QuitAction(this, message, ERROR_LOGIC_START));
				return ;
			}
			return;
		}
		
		// logicFile must be assigned before prepareSystem, because it copies the bundled logic.lvl
		// to this path.
		logicFile = new File(FileUtils.getDataDir().getAbsolutePath(), "logic.lvl");
		if (!prepareSystem()) {
			return;
		}

		loadVersionConfig();
	}

	/**
	 * Finishes the activity if one is still attached, then ends the process.
	 */
	private void exitApp() {
		if (this.activity != null) {
			this.activity.finish();
		}
		System.exit(0);
	}

	/**
	 * Creates the native library and data directories when absent and always returns true.
	 */
	private static boolean prepareDirectories() {
		Logger.info("readyPermissionAndDirectors ");
		if (!FileUtils.getNativeLibDir().exists()) {
			FileUtils.getNativeLibDir().mkdirs();
		}
		if (!FileUtils.getDataDir().exists()) {
			FileUtils.getDataDir().mkdirs();
		}
		return true;
	}

	static void startLogicDownload(JamLauncher launcher) {
		launcher.downloadLogicNodes();
	}

	/**
	 * Reports STAGE_INIT_LAUNCHER, then finds the ABI and extracts the bundled libraries and
	 * logic.lvl. It returns false without a dialog when no ABI is found, and false with a quit
	 * dialog on an IOException.
	 */
	private boolean prepareSystem() {
		Logger.info("readySystem ");
		this.stateListener.onStateChanged(STAGE_INIT_LAUNCHER, new Object[0]);
		try {
			// The stamp name includes the installed lvl, so a package with a different lvl finds
			// no stamp and extracts again.
			File extractStamp = new File(FileUtils.getStampDir(), this.packageInfo.installedLvl + ".extracted");
			String abi = readNativeArch(extractStamp);
	        if(null==abi||abi.length()==0) {
	        	Logger.error("can not get native library load arch name.");
	
	            return false;
	        }
			Logger.info("calc the native library arch name:"+abi);
			FileUtils.setNativeAbi(abi);
			// Checked before writeStamp below, so copying is forced only when this lvl has not
			// been extracted yet.
			boolean bFirstRun = !extractStamp.exists();
			Logger.info("readyPermissionAndDirectors ");
			if (!FileUtils.getNativeLibDir().exists()) {
				FileUtils.getNativeLibDir().mkdirs();
			}
			if (!FileUtils.getDataDir().exists()) {
				FileUtils.getDataDir().mkdirs();
			}
			Logger.info(" extract stamp :"+extractStamp.getAbsolutePath()+" exsit:"+extractStamp.exists()+" force copy :"+bFirstRun );
			ResourceInjector.copyNativeLibs(this.activity, FileUtils.getNativeLibDir(), bFirstRun);
			ResourceInjector.copyNativeLibs(ResourceInjector.getAppResources(), FileUtils.getLibDir(), bFirstRun);
			FileUtils.copyAsset(ResourceInjector.getAppResources(), "logic.lvl", this.logicFile, bFirstRun);
			// Writing the ABI into the stamp lets readNativeArch skip the md5 scan on later
			// launches.
			FileUtils.writeStamp(abi, extractStamp);
		} catch (IOException e) {
			Logger.logException(e);
			Logger.error("can not write 2 native libs dir, :"+e.toString());
			String message = e.toString();
			this.activity.showDialog("ERROR", (String)this.errorMessages.get(Integer.valueOf(ERROR_LOGIC_IO)), "QUIT", null, new QuitAction(this, message, ERROR_LOGIC_IO));
			return false;
		}
		Logger.info("readySystem ok");
		return true;
	}

	/**
	 * Any failure to read either JSON asset or a required field, or to parse versionCode or lvl as
	 * an int, ends in a quit-only ERROR_CONFIG dialog and returns false.
	 */
	private boolean loadConfiguration() {
		Logger.info("loadConfiguration ");
		this.stateListener.onStateChanged(STAGE_LOAD_CONFIG, new Object[0]);
		this.packageInfo = new InstalledPackage();
		StringWriter res = new StringWriter();
		
		try {
			FileUtils.readAssetText(ResourceInjector.getAppResources(), "platform.json", res);
			AppContext.platformConfig = new JSONObject(res.toString());
			res.close();
			res = new StringWriter();
			FileUtils.readAssetText(ResourceInjector.getAppResources(), "package.json", res);
	        AppContext.packageConfig = new JSONObject(res.toString());  
			this.packageInfo.versionCode = Integer.parseInt(AppContext.packageConfig.getString("versionCode"));
			this.packageInfo.installedLvl = Integer.parseInt(AppContext.packageConfig.getString("lvl"));
			this.packageInfo.versionUrl = AppContext.platformConfig.getString("bdm");
			this.packageInfo.sdkAppId =SplashScreen.getMetaData(this.activity.getApplicationContext(),"APPID");
			this.packageInfo.gameName = AppContext.packageConfig.getString("game");
			String version = String.format("%d.%d.-", Integer.valueOf(this.packageInfo.versionCode), Integer.valueOf(this.packageInfo.installedLvl));
			// The remote label stays a placeholder until onVersionJson has the remote values.
			this.activity.updateVersionLabels(version, ":-.-.-");
			Logger.info("package info => versionCode:"+this.packageInfo.versionCode);
			Logger.info("package info => installedLvl:"+this.packageInfo.installedLvl);
			Logger.info("package info => versionUrl:"+this.packageInfo.versionUrl);
			Logger.info("package info => sdkAppID:"+this.packageInfo.sdkAppId);
		} catch (Exception e) {
			Logger.logException(e);
			String message = e.toString();
			this.activity.showDialog("ERROR", (String)this.errorMessages.get(Integer.valueOf(ERROR_CONFIG)), "QUIT", null,
				new QuitAction(this, message, ERROR_CONFIG));
		return false;
		}
		Logger.info("loadConfiguration ok");
		return true;
	}

	/**
	 * The query carries the version code, device id and game name; x is the current time in
	 * milliseconds, so each request URL differs.
	 */
	final void loadVersionConfig() {
		Logger.info("loadVersionConfig ");
		this.stateListener.onStateChanged(STAGE_FETCH_VERSION, new Object[0]);
		StringBuilder versionUrl = new StringBuilder();
		String packageName = this.activity.getApplication().getPackageName();
		versionUrl.append(this.packageInfo.versionUrl).append('/').append(packageName).append("?v=").append(this.packageInfo.versionCode);
		versionUrl.append("&deviceId=").append(AppContext.getDeviceID(activity)).append("&game=").append(this.packageInfo.gameName);
		versionUrl.append("&x=").append(System.currentTimeMillis());
		JsonFetchTask async = new JsonFetchTask(versionUrl.toString(), new VersionFetchCallback(this));
		async.execute(new Void[0]);

	}

	/**
	 * Returns true without touching localLogic when the file is absent, so on a first run it stays
	 * null and onVersionJson fetches the remote manifest. A parse failure offers REPAIR, which
	 * deletes the extracted files.
	 */
	final boolean loadLocalLogic() {
		if (this.logicFile.exists()) {
			try {
				this.localLogic = new AssetManifest();
				StringWriter content = new StringWriter(1024);
				FileUtils.readFile(this.logicFile, content);
				this.localLogic.parseXml(content.toString());
				String localV = String.format("%d.%d.%d", Integer.valueOf(this.packageInfo.versionCode), packageInfo.installedLvl, localLogic.getVersion());
				// Reads remoteVersion, so this method must run after onVersionJson has filled it.
				String remoteV = String.format("%d.%d.%d", Integer.valueOf(remoteVersion.appVersion), packageInfo.installedLvl, remoteVersion.logicVersion);
				activity.updateVersionLabels(localV, remoteV);
				Logger.info("local logic version info => version:"+this.localLogic.getVersion());
			} catch (Exception e) {
				Logger.logException(e);
				String message = e.toString();
				this.activity.showDialog("ERROR", (String)this.errorMessages.get(Integer.valueOf(ERROR_LOCAL_LOGIC)), "REPAIR", "QUIT", new RepairAction(this, message, ERROR_LOCAL_LOGIC));
				return false;
			}
		}
		return true;

	}

	final void fetchRemoteLogic() {
		this.stateListener.onStateChanged(STAGE_FETCH_LOGIC, new Object[0]);
		// x is the current hour count (milliseconds divided by 3,600,000), so the URL changes once
		// an hour; for example 7,200,000 ms gives x=2.
		String url = this.remoteVersion.resUrl + "/logic/" + this.remoteVersion.logicVersion + ".lvl?x=" + (System.currentTimeMillis() / 3600000L);
		JsonFetchTask async = new JsonFetchTask(url, new LogicFetchCallback(this));
		
		async.execute(new Void[0]);
		
	}

	/**
	 * Compares the remote manifest against the local one (null when absent) and builds one
	 * DownloadItem per mismatch. With nothing to fetch it goes straight to the success path of
	 * onDownloadFinished.
	 */
	private void downloadLogicNodes() {
		EventReporter.report(1001, "");
		this.stateListener.onStateChanged(STAGE_DIFF_LOGIC, new Object[0]);
		List items = new ArrayList();
		List source = new ArrayList();
		List target = new ArrayList();
		int mismatchCount = collectMismatches(this.remoteLogic, this.localLogic, source, target);
		if (mismatchCount > 0) {
			for (int i = 0; i < target.size(); ++i) {
                AssetInfo info = (AssetInfo)source.get(i);
				// A non-empty zipMd5 selects the logic_zip folder. For resUrl R, version 5 and
				// name a.dex without zipMd5 the source is R/logic/5/a.dex.
				boolean compress = info.zipMd5 != null && !info.zipMd5.isEmpty();
                String res = this.remoteVersion.resUrl + (compress?"/logic_zip/":"/logic/") + info.version + "/" + info.name;
                // The old version is -1 when the entry is absent locally or there is no local
                // manifest.
                AssetInfo old = this.localLogic == null?null:this.localLogic.getAsset(info.name);
                DownloadItem item = new DownloadItem(info.name, res, (File)target.get(i),
						info.size, info.md5, old == null?-1:old.version, info.version, info.zipMd5);
				items.add(item);

			}
			
		}
		if (items.size() == 0) {
			onDownloadFinished(0);
			return ;
		}
		EventReporter.report(1002, "");
		
		int count = items.size();
		new LogicDownloadTask(this.remoteVersion.resQueryUrl, this.remoteVersion.resUrl, new DownloadCallback(this), new ProgressCallback(this, count)).execute(new List[]{items});
	}

	/**
	 * Saves the remote manifest over logicFile and then starts the game, the same steps as the
	 * success path of onDownloadFinished.
	 */
	final void applyRemoteLogic() {
		try {
			if (this.remoteLogic != null) {
				this.remoteLogic.saveTo(this.logicFile);
			}
		} catch (IOException e) {
			Logger.logException(e);
			String message = e.toString();

			Callback callback = new NetworkRetryCallback(this);
			RetryAction action = new RetryAction(this, message, ERROR_LOGIC_IO, callback);
			this.activity.showDialog("ERROR", (String) this.errorMessages.get(Integer.valueOf(ERROR_LOGIC_IO)),
					"RETRY", "QUIT", action);
			return;
		}
		this.stateListener.onStateChanged(STAGE_APPLY_PATCH, new Object[0]);
		try {
			this.stateListener.onStateChanged(STAGE_START_GAME, new Object[0]);
			this.loader.complete(0);
		} catch (Exception e) {
			Logger.logException(e);
			String message = e.toString();
			this.activity.showDialog("ERROR",
					(String) this.errorMessages.get(Integer.valueOf(ERROR_LOGIC_START)), "QUIT", null,
					new QuitAction(this, message, ERROR_LOGIC_START));
			return;
		}
		return;
	}

	/**
	 * Reports the apply and start stages, then calls loader.complete(0); any exception from it
	 * ends in a quit-only ERROR_LOGIC_START dialog.
	 */
	final void startGame() {
		this.stateListener.onStateChanged(STAGE_APPLY_PATCH, new Object[0]);
		try {
			this.stateListener.onStateChanged(STAGE_START_GAME, new Object[0]);
			this.loader.complete(0);
		} catch (Exception e) {
			Logger.logException(e);
			String message = e.toString();
			this.activity.showDialog("ERROR",
					(String) this.errorMessages.get(Integer.valueOf(ERROR_LOGIC_START)), "QUIT", null,
					new QuitAction(this, message, ERROR_LOGIC_START));
			return;
		}
		return;
	}

	/**
	 * For the repair-type codes it deletes the extracted native and library directories and
	 * logicFile, so the next run finds no stamp contents to trust. Every code then restarts the
	 * whole chain from checkNetwork.
	 */
	public final void onRetryAction(int error) {
		if (error == ERROR_REPAIR || error == ERROR_UNKNOWN || error == ERROR_LOCAL_LOGIC
				|| error == ERROR_PERMISSION) {
			try {
				FileUtils.deleteFile(FileUtils.getNativeLibDir());
				FileUtils.deleteFile(FileUtils.getLibDir());
				FileUtils.deleteFile(this.logicFile);
			} catch (IOException e) {
				Logger.logException(e);
				Logger.error(e.toString());
				String message = e.toString();
				this.activity.showDialog("ERROR", (String) this.errorMessages.get(Integer.valueOf(ERROR_CLEANUP)),
						"QUIT", null, new QuitAction(this, message, ERROR_CLEANUP));
				return;
			}
		}
		checkNetwork();
	}

	/**
	 * Only permissions already tracked in permissionStates are updated from request code 100. Each
	 * denied entry triggers an environment failure dialog.
	 */
	public final void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 100:
			for (int iter = 0; iter < permissions.length; ++iter) {
				if (this.permissionStates.containsKey(permissions[iter])) {
					this.permissionStates.put(permissions[iter], Integer.valueOf(grantResults[iter] == PackageManager.PERMISSION_GRANTED ? 1 : -1));
				}
			}
			break;
		}
		boolean bOk = true;
		Iterator iterator = this.permissionStates.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			Integer val = ((Integer) this.permissionStates.get(key));
			if (val.intValue() != 0) {
				bOk = false;
			}
			if (val.intValue() < 0) {
				this.checkEnvironment(-2, "request permission failed:" + key);
			}
			
		}
		if (bOk) {
			checkEnvironment(0, "request permission success");
		}
	
	}

    /**
     * The loader and listener must be set before checkNetwork, because every later stage reports
     * through stateListener and finishes through loader.
     */
    public final void start(StateListener sListener, Loader loader) {
    	this.loader = loader;
		this.stateListener = sListener;
		checkNetwork();
	}

    /**
     * Treats params[2] as the list of items and submits it to the shared LogicDownloadTask
     * instance.
     */
    private static void runDownloadTask(Object[] params) {
		List resources = (List) params[2];
		
		LogicDownloadTask.getInstance().execute(new List[]{resources});
    }
}
