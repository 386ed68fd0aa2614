/*
 * Implements the four upload-check callbacks with empty bodies. TrackLogger.upload passes a new
 * instance to checkUpload, so no stage of the check runs any code here.
 */
package tracklog;

import com.oplus.log.uploader.UploadManager;

public final class UploadCheckerListener implements UploadManager.UploadCheckerListener {

    @Override
    public void onUploadCheckFail(String logType, String errorMessage) {
    }

    @Override
    public void beforeCheckUpload(String logType, String reserveData) {
    }

    @Override
    public void afterCheckUpload(String logType, String newFileName) {
    }

    @Override
    public void onUploadCheckSuccess(String logType, String lastModified) {
    }
}
