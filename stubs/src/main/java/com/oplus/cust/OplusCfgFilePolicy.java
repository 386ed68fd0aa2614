/* Stand-in for the vendor config-file policy com.oplus.cust.OplusCfgFilePolicy, which no registry serves: lists the copies of a config path that the device's partitions hold, lowest level first. */
package com.oplus.cust;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class OplusCfgFilePolicy {

    private OplusCfgFilePolicy() {
    }

    /**
     * Returns, for each partition root that holds it, the absolute path of {@code path}; the
     * root partition comes first, so later entries override earlier ones.
     */
    public static List<String> getCfgLevelList(String path, int type) {
        List<String> result = new ArrayList<>();
        String relative = path.startsWith(File.separator) ? path.substring(1) : path;
        String[] roots = {
                Environment.getRootDirectory().getAbsolutePath(),
                "/system_ext", "/vendor", "/odm", "/product",
        };
        for (String root : roots) {
            File candidate = new File(root, relative);
            if (candidate.exists()) {
                result.add(candidate.getAbsolutePath());
            }
        }
        return result;
    }
}
