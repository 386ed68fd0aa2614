/*
 * Implements the start, success and failure upload callbacks with empty bodies. TrackLogger.init
 * registers a new instance through setUploaderListener, so upload events trigger nothing here.
 */
package tracklog;

import com.oplus.log.uploader.UploadManager;

import org.json.JSONObject;

public final class UploaderListener implements UploadManager.UploaderListener {

    @Override
    public void onUploadFailed(String logType, String beginDate, String endDate, int errorCode, String errorMessage) {

    }

    @Override
    public void onUploadSuccess(String logType, String beginDate, String endDate, int statusCode, JSONObject body) {

    }

    @Override
    public void onStartUpload(String logType) {

    }
}
