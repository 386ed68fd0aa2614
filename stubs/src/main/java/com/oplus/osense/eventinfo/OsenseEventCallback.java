/*
 * Stand-in for the vendor OSense callback com.oplus.osense.eventinfo.OsenseEventCallback, which no
 * registry serves: receives scene and load changes.
 */
package com.oplus.osense.eventinfo;

public interface OsenseEventCallback {
    void onEventSceneChanged(OsenseEventResult eventResult);
}
