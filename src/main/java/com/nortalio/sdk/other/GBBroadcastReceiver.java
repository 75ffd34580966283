package com.nortalio.sdk.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortalio.sdk.usersystem.AgreeActivity;

/**
 * Receives "GetAgreebook" (the agreement texts have arrived) and lets the agreement screen it was
 * given refresh its texts.
 */
public class GBBroadcastReceiver extends BroadcastReceiver {

	private AgreeActivity agreeActivity;

	public void put(AgreeActivity activity) {
		agreeActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (agreeActivity != null && "GetAgreebook".equals(intent.getAction())) {
			agreeActivity.doBroadcast();
		}
	}
}
