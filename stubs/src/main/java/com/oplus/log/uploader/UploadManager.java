/* Stand-in for the log library's upload manager com.oplus.log.uploader.UploadManager, which no registry serves: only the listener interfaces the program implements. */
package com.oplus.log.uploader;

import org.json.JSONObject;

public final class UploadManager {

    private UploadManager() {
    }

    public interface UploadCheckerListener {
        void onUploadCheckFail(String logType, String errorMessage);

        void beforeCheckUpload(String logType, String reserveData);

        void afterCheckUpload(String logType, String newFileName);

        void onUploadCheckSuccess(String logType, String lastModified);
    }

    public interface UploaderListener {
        void onUploadFailed(String logType, String beginDate, String endDate, int errorCode, String errorMessage);

        void onUploadSuccess(String logType, String beginDate, String endDate, int statusCode, JSONObject body);

        void onStartUpload(String logType);
    }
}
