/*
 * Callbacks for the stages of a download. Every method except onQuery must be implemented, and
 * onQuery does nothing by default, so implementers may ignore query results.
 */
package com.oplus.rensalia.download.core;

public interface DownloadListener {
    void onCancel();

    void onFail(int error);

    void onInstall();

    void onPrepare(long currentBytes, long totalBytes);

    void onProgress(long currentBytes, long totalBytes, long speed);

    default void onQuery(DownloadInfo info) {
    }

    void onStart(long currentBytes, long totalBytes);

    void onSuccess(long currentBytes, long totalBytes, boolean isFinished);
}
