/*
 * Stand-in for the vendor system service com.oplus.app.OplusAppSwitchManager, which no registry
 * serves: it holds the registered observers with their configs; Android reports no other apps'
 * switches to an app, so it never fires on its own.
 */
package com.oplus.app;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OplusAppSwitchManager {

    public interface OnAppSwitchObserver {
        void onActivityEnter(OplusAppEnterInfo info);

        void onActivityExit(OplusAppExitInfo info);

        void onAppEnter(OplusAppEnterInfo info);

        void onAppExit(OplusAppExitInfo info);
    }

    private static final OplusAppSwitchManager INSTANCE = new OplusAppSwitchManager();

    private final Map<OnAppSwitchObserver, OplusAppSwitchConfig> observers = new ConcurrentHashMap<>();

    private OplusAppSwitchManager() {
    }

    public static OplusAppSwitchManager getInstance() {
        return INSTANCE;
    }

    public boolean registerAppSwitchObserver(Context context, OnAppSwitchObserver observer,
            OplusAppSwitchConfig config) {
        if (observer == null) {
            return false;
        }
        observers.put(observer, config == null ? new OplusAppSwitchConfig() : config);
        return true;
    }
}
