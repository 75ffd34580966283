package com.nortalio.sdk.util;

import java.util.regex.Pattern;

/**
 * The rules the account forms check before anything is sent.
 */
public class StringUtil {

    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");

    /** An e-mail address: name@domain.tld. */
    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    /** A password: 6 to 16 letters or digits. */
    public static boolean checkPassword(String text) {
        return text != null && PASSWORD.matcher(text).matches();
    }
}
