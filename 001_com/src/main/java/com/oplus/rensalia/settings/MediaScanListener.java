/*
 * Logs a media scan result. A non-null Uri means the file was scanned and is logged at debug
 * level. A null Uri means the scan failed, and the path goes to the sanitized error log.
 */
package com.oplus.rensalia.settings;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.oplus.rensalia.base.utils.LogUtil;

// Listener to handle media scanner completion
public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public final void onScanCompleted(String path, Uri uri) {
        PersonalPrivacyActivity.Companion companion = PersonalPrivacyActivity.Companion;
        if (uri != null) {
            LogUtil.debug("PersonalPrivacyActivity", "Scanned file URI: " + uri);
        } else {
            LogUtil.errorSanitized("PersonalPrivacyActivity", "Failed to scan file: " + path);
        }
    }
}
