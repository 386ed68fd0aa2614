/*
 * Stand-in for the vendor OSense callback com.oplus.osense.task.BgRunningCallback, which no
 * registry serves: told when a background-running request is granted or cancelled.
 */
package com.oplus.osense.task;

public class BgRunningCallback {

    public void requestRunningTaskInfo(int id, int resultCode) {
    }

    public void cancelRunningTaskInfo(int id, int resultCode) {
    }
}
