/*
 * Stand-in for the vendor app-switch config com.oplus.app.OplusAppSwitchConfig, which no registry
 * serves: holds the watched names per type (1: activities, 2: packages).
 */
package com.oplus.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OplusAppSwitchConfig {

    private final Map<Integer, List<String>> configs = new HashMap<>();

    public void addAppConfig(int type, List<String> names) {
        configs.put(type, names == null ? new ArrayList<>() : new ArrayList<>(names));
    }

    public List<String> getAppConfig(int type) {
        List<String> names = configs.get(type);
        return names == null ? new ArrayList<>() : names;
    }

    @Override
    public String toString() {
        return "OplusAppSwitchConfig" + configs;
    }
}
