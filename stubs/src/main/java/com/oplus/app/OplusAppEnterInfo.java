/*
 * Stand-in for the vendor app-switch record com.oplus.app.OplusAppEnterInfo, which no registry
 * serves: the fields of an app or activity that came to the front.
 */
package com.oplus.app;

import android.content.Intent;
import android.os.Bundle;

public class OplusAppEnterInfo {
    public String targetName;
    public String launchedFromPackage;
    public boolean firstStart;
    public boolean multiApp;
    public Intent intent;
    public int windowMode;
    public Bundle extension;
}
