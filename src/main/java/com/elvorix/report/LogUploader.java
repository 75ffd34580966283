/*
 * Keeps an append-only UTF-8 log file in the app's files folder and uploads its whole contents on
 * request. init opens the writer, or reopens it. append adds one timestamped line per call and
 * flushes it, and sendLogs reads the file on a new thread and POSTs it. init, append and readLog
 * are synchronized on the class, so a read never runs during a write. Before init, lines are
 * dropped and a read falls back to the same default path.
 */
package com.elvorix.report;

import android.app.Application;
import android.content.Context;

import com.elvorix.asset.HttpClient;
import com.elvorix.asset.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps what Logger writes in a file under the app's files folder (jam.log) and sends it
 * to <host>/log/upload as a plain-text POST.
 */
public class LogUploader {

    private static File logFile;
    private static Writer writer;

    /**
     * A second init closes the earlier writer first, so only one handle stays open. The file is
     * opened for appending, so lines from earlier runs remain. If opening fails, writer stays null
     * and append does nothing.
     */
    public static synchronized void init(Application app) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                android.util.Log.e("Jam", "can not close " + logFile + ": " + e);
            }
            writer = null;
        }
        logFile = new File(app.getFilesDir(), "jam.log");
        try {
            writer = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
        } catch (IOException e) {
            android.util.Log.e("Jam", "can not open " + logFile + ": " + e);
        }
    }

    /** One line of Logger's; kept once init has run. */
    public static synchronized void append(String level, String msg) {
        if (writer == null) {
            return;
        }
        try {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + " " + msg + "\n");
            // Flushing each line puts it in the file before any later readLog reads it.
            writer.flush();
        } catch (IOException e) {
            android.util.Log.e("Jam", "can not write " + logFile + ": " + e);
        }
    }

    private static synchronized byte[] readLog(Context context) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Before init the default path is read; a missing file gives an empty body, which is still
        // posted.
        File file = logFile != null ? logFile : new File(context.getFilesDir(), "jam.log");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Not synchronized itself; the read inside goes through readLog's lock. The outcome goes only
     * to Logger, never back to the caller, and both timeouts are 10 seconds.
     */
    public static void sendLogs(final String host, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = host + "/log/upload";
                try {
                    byte[] log = readLog(context);
                    boolean ok = HttpClient.request(url).connectTimeout(10000).readTimeout(10000)
                            .post("text/plain; charset=utf-8", log).isOk();
                    Logger.info((ok ? "uploaded " : "failed to upload ") + log.length + " bytes of log to " + url);
                } catch (Exception e) {
                    Logger.error("log upload to " + url + " failed: " + e.toString());
                }
            }
        }, "LogUploader").start();
    }
}
