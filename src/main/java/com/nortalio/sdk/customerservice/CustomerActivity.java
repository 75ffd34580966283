/*
 * Supplies the address of the customer-service page that the inherited page screen loads, with the
 * user and role added as query parameters. It returns null when no address has been fetched.
 */
package com.nortalio.sdk.customerservice;

import android.net.Uri;

import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.other.NortalioThirdPayActivity;

/**
 * 客服中心页：会员（非游客）与其角色的问题回报。与储值页同样是网页，只是地址不同。
 */
public class CustomerActivity extends NortalioThirdPayActivity {

    @Override
    protected String pageUrl(GBSdkAPI api, GBHttpHelper helper) {
        // customerServiceUrl is set by GBHttpHelper.getSomethingBeforeInit. It stays null until
        // that answer arrives, and also when the answer has no such key.
        if (helper.customerServiceUrl == null) {
            return null;
        }
        // The user comes from the helper's login state, the server and role from GBSdkAPI.
        return Uri.parse(helper.customerServiceUrl).buildUpon()
                .appendQueryParameter("user_id", helper.userId)
                .appendQueryParameter("user_name", helper.userName)
                .appendQueryParameter("server_id", api.serverId)
                .appendQueryParameter("role_id", api.roleID)
                .appendQueryParameter("role_name", api.roleName)
                .build().toString();
    }
}
