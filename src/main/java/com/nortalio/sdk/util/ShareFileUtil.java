package com.nortalio.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The saved user (user_name, pwd, facebook_login, fb_id, fb_name, common_user_name,
 * isAgreeContract) in one private preferences file.
 */
public class ShareFileUtil {

    private static final String FILE_NAME = "nortalio_user_info";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The saved value, or "" when there is none. */
    public static String getSingerSting(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void setSharePerence(Context context, Map<String, String> values) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    /** Forgets everything saved (logout, switch account). */
    public static void cleanValue(Context context) {
        getPreferences(context).edit().clear().commit();
    }
}
