package com.elvorix.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvorix.asset.Logger;
import com.elvorix.asset.SplashScreen;
import com.elvorix.report.LogUploader;

@SuppressWarnings("unused")
public class JamService extends Service {

    /**
     * Value of the "action" int extra that triggers a log upload.
     */
    private static int ACTION_SEND_LOGS = 1;
    private static int ACTION_RESERVED = 2;

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(">> JamService onBind :" + intent.toString());
        return null;
    }

    @Override
    public void onCreate() {
        Logger.info(">> JamService onCreate ");
    }

    @Override
    public void onDestroy() {
        Logger.info(">> JamService onDestroy");
    }

    /**
     * Only action 1 does any work: it uploads logs to the host named by the BRHost meta-data. A
     * missing extra, or the null intent of a sticky restart, reads as 0 and is only logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(">> JamService onStartCommand:" + intent + " flags:"+flags + " startId:"+startId);
        int action = intent == null ? 0 : intent.getIntExtra("action", 0);
        if (action == ACTION_SEND_LOGS) {
            Logger.info(">> JamService Send Logs");
            LogUploader.sendLogs(SplashScreen.getMetaData(this, "BRHost"), this);
        }
        // The base return value decides whether the system restarts the service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

}
