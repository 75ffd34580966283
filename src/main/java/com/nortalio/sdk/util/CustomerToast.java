package com.nortalio.sdk.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts of the SDK's messages. A null context (the SDK not set up yet) shows nothing.
 */
public class CustomerToast {

    public static void showToast(Context context, String msg) {
        if (context == null || msg == null) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
