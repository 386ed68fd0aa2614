/*
 * Adapts one EngineFramework instance to the IAIEngine and IPlugin interfaces. Every method first
 * reports the call to hook when one is set, passing this object's id and version and the method's
 * own name. It then delegates to plugin with the same arguments and returns its result unchanged.
 * With hook null, the class is a plain pass-through.
 */
package com.oplus.orange.gen;

import android.content.Context;

import com.oplus.aiunit.core.ConfigPackage;
import com.oplus.aiunit.core.FramePackage;
import com.oplus.rensalia.open.framework.IAIEngine;
import com.oplus.aiunit.plugin.engine.EngineFramework;
import com.oplus.orange.library.IPlugin;
import com.oplus.orange.library.OrangeHook;

public final class OrangeGen implements IAIEngine, IPlugin {
    private String id;
    private int version;
    /**
     * Null unless assigned. Each method checks it before use, so a null hook only skips the
     * report.
     */
    private OrangeHook hook;
    /**
     * Created with each OrangeGen, so every instance wraps its own framework object.
     */
    private EngineFramework plugin = new EngineFramework();

    public OrangeGen(String id, int version) {
        this.id = id;
        this.version = version;
    }

    @Override
    public int attach(ConfigPackage config) {
        if (this.hook != null) {
            this.hook.call(id, version, "attach");
        }
        return this.plugin.attach(config);
    }

    @Override
    public String collectOnceQuality(String config) {
        if (this.hook != null) {
            this.hook.call(id, version, "collectOnceQuality");
        }
        return this.plugin.collectOnceQuality(config);
    }

    @Override
    public long nativeMemoryNeed(int detectorId) {
        if (this.hook != null) {
            this.hook.call(id, version, "nativeMemoryNeed");
        }
        return this.plugin.nativeMemoryNeed(detectorId);
    }

    @Override
    public int detach(String unitId) {
        if (this.hook != null) {
            this.hook.call(id, version, "detach");
        }
        return this.plugin.detach(unitId);
    }

    @Override
    public void onCreate(Context hostContext, Context pluginContext) {
        if (this.hook != null) {
            this.hook.call(id, version, "onCreate");
        }
        this.plugin.onCreate(hostContext, pluginContext);
    }

    @Override
    public void onDestroy() {
        if (this.hook != null) {
            this.hook.call(id, version, "onDestroy");
        }
        this.plugin.onDestroy();
    }

    @Override
    public int process(FramePackage params) {
        if (this.hook != null) {
            this.hook.call(id, version, "process");
        }
        return this.plugin.process(params);
    }
}
