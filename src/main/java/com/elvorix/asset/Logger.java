package com.elvorix.asset;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.elvorix.report.LogUploader;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The launcher's log: each line goes to logcat and to LogUploader, which keeps it for upload.
 */
public class Logger {

	private static final String TAG = "Jam";

	public static void info(String msg) {
		Log.i(TAG, msg);
		LogUploader.append("I", msg);
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
		LogUploader.append("W", msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
		LogUploader.append("E", msg);
	}

	public static void logException(Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		error(trace.toString());
	}

	/**
	 * A dialog that must be answered: ok, and cancel unless it is null. The button pressed is
	 * passed on as callback.onLoadFailed(which), DialogInterface.BUTTON_POSITIVE for ok and
	 * BUTTON_NEGATIVE for cancel.
	 */
	public static void alert(Activity activity, String title, String msg, String ok, String cancel, final ResultCallback callback) {
		info("alert: " + title + ": " + msg);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (callback != null) {
					callback.onLoadFailed(which);
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(ok, listener);
		if (cancel != null) {
			builder.setNegativeButton(cancel, listener);
		}
		builder.show();
	}
}
