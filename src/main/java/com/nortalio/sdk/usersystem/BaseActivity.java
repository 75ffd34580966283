package com.nortalio.sdk.usersystem;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK's screens: a support FragmentActivity, so they can host support fragments.
 */
public class BaseActivity extends FragmentActivity {
}
