/*
 * Wraps a file logger behind a lazily created singleton. init builds the logger once from the
 * app's cache directory, package name and listener objects. upload and logDebug forward to it only
 * when the logger class loaded, enabled is true and init has created the logger; otherwise they
 * return silently.
 */
package tracklog;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.oplus.log.Logger;
import com.oplus.nearx.track.internal.utils.ProcessUtil;
import com.oplus.nearx.track.internal.utils.i_2;

import java.io.File;

public final class TrackLogger {
    public static TrackLogger instance;
    public Logger logger;
    public boolean initialized;
    public boolean enabled;
    public static boolean loggerAvailable;
    public String tracePackage;

    static {
        try {
            Class.forName(Logger.class.getName());
            loggerAvailable = true;
        } catch (Throwable t) {
            loggerAvailable = false;
        }
    }

    public TrackLogger() {
        logger = null;
        initialized = false;
        enabled = false;
    }

    public static TrackLogger getInstance() {
        if (instance == null) {
            synchronized (TrackLogger.class) {
                // The second null check inside the lock keeps two racing first callers from each
                // creating an instance.
                if (instance == null) {
                    instance = new TrackLogger();
                }
            }
        }
        return instance;
    }

    public void upload() {
        if ((!loggerAvailable || !enabled) || logger == null) return;
        logger.checkUpload("log_record",
                "",
                new UploadCheckerListener()
        );
    }

    public void init(Context context) {
        if (!loggerAvailable) return;
        // Repeat calls return early. initialized is set only at the very end, so a call that
        // throws part-way can be retried.
        if (initialized) return;

        context.getApplicationContext();
        com.oplus.nearx.track.internal.common.content.b.c.b();
        // external cache dir when external storage is usable, else the internal cache dir
        String cacheDir = !"mounted".equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable() || context.getExternalCacheDir() == null
                ? context.getCacheDir().getAbsolutePath() : context.getExternalCacheDir().getAbsolutePath();
        // Appends Statistics and track_log to cacheDir, separated by File.separator. The same
        // directory serves as both the log file path and the mmap cache dir.
        String rootDir = androidx.activity.result.c_2.f(cacheDir).append(File.separator)
                .append("Statistics").append(File.separator).append("track_log").toString();
        i_2.b().a("HLog", androidx.constraintlayout.motion.widget.a_2.c("logPath：", rootDir), null);
        // For example, package com.example.app gives the trace package com.example.app.track.
        tracePackage = context.getPackageName() + ".track";
        // Each call wires in fresh ImeiProvider, OpenIdProvider and UploadHttpDelegate objects,
        // with file level 2, console level -1 and a seven-day file expiry.
        Logger.Builder builder = Logger.newBuilder()
                .withHttpDelegate(new UploadHttpDelegate())
                .logFilePath(rootDir)
                .mmapCacheDir(rootDir)
                .fileLogLevel(2)
                .consoleLogLevel(-1)
                .fileExpireDays(7)
                .setTracePkg(tracePackage)
                .setImeiProvider(new ImeiProvider())
                .setOpenIdProvider(new OpenIdProvider());
        // The process name is set only when ProcessUtil.b yields a non-empty name. Any Throwable
        // here is logged and skipped, so the logger is still created.
        try {
            String processName = ProcessUtil.b();
            if (!TextUtils.isEmpty(processName)) {
                builder.setProcessName(processName);
            }
        } catch (Throwable t) {
            i_2.b().a("HLog", "HLog don't support setProcessName", null);
        }
        logger = builder.create(context);
        logger.setUploaderListener(new UploaderListener());
        initialized = true;
    }

    /**
     * Writes a debug line to the log file when logging is available and enabled.
     */
    public void logDebug(String tag, String content) {
        if ((!loggerAvailable || !enabled) || logger == null) return;
        logger.getSimpleLog().d(tag, content);
    }
}
