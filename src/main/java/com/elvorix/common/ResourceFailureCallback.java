/*
 * Alert callback for broken launcher resources. Whatever code arrives, it reports -1, so the
 * activity finishes and exits.
 */
package com.elvorix.common;

import com.elvorix.asset.ResultCallback;

final class ResourceFailureCallback implements ResultCallback {
    private JamLaunchActivity activity;

    ResourceFailureCallback(JamLaunchActivity launchActivity) {
        activity = launchActivity;
    }

    @Override
    public final void onLoadFailed(int resultCode) {
        activity.onLaunchResult(-1);
    }
}
