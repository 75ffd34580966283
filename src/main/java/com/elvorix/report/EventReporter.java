package com.elvorix.report;

import com.elvorix.asset.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends each event as a GET of <url>?code=<code>&value=<value> from one background thread.
 * The launcher sets the url once it knows the update server; events before that are dropped.
 */
public class EventReporter {

    private static volatile String url;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "EventReporter");
            t.setDaemon(true);
            return t;
        }
    });

    public static void setUrl(String reportUrl) {
        url = reportUrl;
        Logger.info("report url: " + reportUrl);
    }

    public static void report(int code, String value) {
        String base = url;
        if (base == null || base.isEmpty()) {
            Logger.info("no report url, dropped event " + code + " " + value);
            return;
        }
        try {
            String query = "code=" + code + "&value=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
            executor.execute(new ReportTask(base + (base.indexOf('?') < 0 ? "?" : "&") + query));
        } catch (UnsupportedEncodingException e) {
            Logger.logException(e);
        }
    }
}
