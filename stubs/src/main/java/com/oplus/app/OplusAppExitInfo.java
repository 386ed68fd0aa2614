/*
 * Stand-in for the vendor app-switch record com.oplus.app.OplusAppExitInfo, which no registry
 * serves: the fields of an app or activity that left the front, and of the one resuming instead.
 */
package com.oplus.app;

import android.os.Bundle;

public class OplusAppExitInfo {
    public String targetName;
    public boolean hasResumingActivity;
    public String resumingPackageName;
    public String resumingActivityName;
    public boolean isResumingFirstStart;
    public boolean isResumingMultiApp;
    public int resumingWindowMode;
    public Bundle extension;
}
