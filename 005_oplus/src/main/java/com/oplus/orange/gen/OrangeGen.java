package com.oplus.orange.gen;

import android.util.Log;

import com.oplus.aiunit.plugin.nlp.NlpPlugin;
import com.oplus.orange.library.OrangeHook;

/**
 * Proxy around {@link NlpPlugin} that notifies an optional {@link OrangeHook} before each call.
 */
public final class OrangeGen implements com.oplus.rensalia.open.framework.IAIPlugin, com.oplus.orange.library.IPlugin {

    /**
     * optional hook called before each proxied method
     */
    private OrangeHook hook;

    /**
     * Passed to the hook on every call; getId() and getVersion() return the plugin's own values,
     * not these.
     */
    private String id;

    private int version;

    /**
     * orange plugin identifier
     */
    private String identifier;

    /**
     * the plugin that will be hooked
     */
    private NlpPlugin plugin;


    /**
     * OrangeGen
     *
     * @param id      id
     * @param version version
     */
    public OrangeGen(String id, int version) {
        // Created eagerly, so a failure constructing NlpPlugin surfaces from this constructor, not
        // from a later call.
        this.plugin = new NlpPlugin();
        this.id = id;
        this.version = version;
        // Including the class loader makes the tag differ between copies loaded by different
        // loaders.
        identifier = plugin.getClass().getSimpleName() + '-' + plugin.getClass().getClassLoader();
    }

    /**
     * before call this method, proxy will call the hook first
     */
    public int attach(com.oplus.aiunit.core.ConfigPackage cp) {
        // The hook runs outside any try, so an exception it throws aborts the call before the
        // plugin is reached.
        if (hook != null) {
            hook.call(id, version, "attach");
        }
        // attach, detach and process are not wrapped, so plugin exceptions reach the caller.
        return plugin.attach(cp);
    }

    /**
     * before call this method, proxy will call the hook first
     */
    public int detach(java.lang.String prepratedInfo) {
        if (hook != null) {
            hook.call(id, version, "detach");
        }
        return plugin.detach(prepratedInfo);
    }

    /**
     * before call this method, proxy will call the hook first
     */
    public java.lang.String getId() {
        if (hook != null) {
            hook.call(id, version, "getId");
        }
        // Any Throwable, Errors included, is logged and swallowed; callers get the empty-string
        // fallback.
        try {
            return plugin.getId();
        } catch (Throwable t) {
            Log.e(toString(), "getId err." + t.getMessage());
        }
        return "";
    }

    /**
     * before call this method, proxy will call the hook first
     */
    public int getSdkCode() {
        if (hook != null) {
            hook.call(id, version, "getSdkCode");
        }
        try {
            return plugin.getSdkCode();
        } catch (Throwable t) {
            Log.e(toString(), "getSdkCode err." + t.getMessage());
        }
        // Zero is the fallback when the plugin call throws.
        return 0;
    }

    /**
     * before call this method, proxy will call the hook first
     */
    public java.lang.String getSdkName() {
        if (hook != null) {
            hook.call(id, version, "getSdkName");
        }
        try {
            return plugin.getSdkName();
        } catch (Throwable t) {
            Log.e(toString(), "getSdkName err." + t.getMessage());
        }
        return "";
    }

    /**
     * before call this method, proxy will call the hook first
     */
    public int getVersion() {
        if (hook != null) {
            hook.call(id, version, "getVersion");
        }
        try {
            return plugin.getVersion();
        } catch (Throwable t) {
            Log.e(toString(), "getVersion err." + t.getMessage());
        }
        return 0;
    }

    /**
     * before call this method, proxy will call the hook first
     */
    public void onCreate(android.content.Context parent, android.content.Context content) {
        if (hook != null) {
            hook.call(id, version, "onCreate");
        }
        try {
            plugin.onCreate(parent, content);
        } catch (Throwable t) {
            Log.e(toString(), "onCreate err." + t.getMessage());
        }
    }

    /**
     * before call this method, proxy will call the hook first
     */
    public void onCreate(android.content.Context parent, android.content.Context content, com.oplus.orange.plugin.ORuntime oRuntime) {
        // Both overloads report the same name, so the hook cannot tell them apart.
        if (hook != null) {
            hook.call(id, version, "onCreate");
        }
        try {
            plugin.onCreate(parent, content, oRuntime);
        } catch (Throwable t) {
            Log.e(toString(), "onCreate err." + t.getMessage());
        }
    }

    /**
     * before call this method, proxy will call the hook first
     */
    public void onDestroy() {
        if (hook != null) {
            hook.call(id, version, "onDestroy");
        }
        try {
            plugin.onDestroy();
        } catch (Throwable t) {
            Log.e(toString(), "onDestroy err." + t.getMessage());
        }
    }

    /**
     * before call this method, proxy will call the hook first
     */
    public int process(com.oplus.aiunit.core.FramePackage fp) {
        if (hook != null) {
            hook.call(id, version, "process");
        }
        return plugin.process(fp);
    }


    /**
     * Serves as the log tag for the swallowed-error messages.
     */
    @Override
    public String toString() {
        return "OrangeGen-" + identifier;
    }
}
