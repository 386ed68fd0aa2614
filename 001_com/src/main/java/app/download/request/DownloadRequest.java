/*
 * Mutable holder for one download's settings and state flags, shared through public fields. The
 * command defaults to DOWNLOAD, and resuming is allowed unless turned off.
 */
package app.download.request;

import android.app.PendingIntent;
import android.os.Bundle;

import com.oplus.rensalia.download.core.Command;
import com.oplus.rensalia.download.core.DownloadListener;

import java.util.ArrayList;

public final class DownloadRequest {
    public static final CompanionHolder Companion = new CompanionHolder();
    public boolean allowResume = true;
    public String backupUrl = "";
    public boolean cancelled;
    public Command command = Command.DOWNLOAD;
    public PendingIntent pendingIntent;
    public boolean finished;
    public ArrayList<String> fileNames;
    public ArrayList<Integer> fileSizes;
    public Bundle extras;
    public ArrayList<Integer> taskIds;
    public DownloadListener status;
    public boolean notify;
    public boolean paused;
    public String tag = "";
    public String url = "";
    public DownloadTexts options = new DownloadTexts();

    public final String getDownloadUrl() {
        // Prefers url and falls back to backupUrl, so url "" with backupUrl "b" gives "b", and
        // both empty give "". A null in either field makes length() throw.
        return this.url.length() > 0 ? this.url : (this.backupUrl.length() > 0 ? this.backupUrl : "");
    }

    @Override
    public final String toString() {
        return "DownloadRequest(" + getDownloadUrl() + ", " + this.tag + ", " + this.command + ")";
    }

    public static final class CompanionHolder {
    }
}
