/*
 * Runnable that requests one report URL with connect and read timeouts of 3000. A failed response
 * or exception is only logged, never retried or rethrown.
 */
package com.elvorix.report;

import com.elvorix.asset.HttpClient;
import com.elvorix.asset.Logger;

final class ReportTask implements Runnable {

    private String reportUrl;

    ReportTask(String url) {
        reportUrl = url;
    }

    @Override
    public final void run() {
        try {
            if (!HttpClient.request(reportUrl).readTimeout(3000).connectTimeout(3000).isOk()) {
                Logger.info("failed report url : "+reportUrl);
            }
        } catch (Exception e) {
            Logger.info("failed report url : "+reportUrl + " exception:"+e.toString());
        }
    }
}
