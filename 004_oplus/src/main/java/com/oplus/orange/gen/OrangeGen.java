/*
 * Wraps an NlpCwsPlugin so it can be driven through both the IAIPlugin and IPlugin interfaces,
 * forwarding each lifecycle and query call to that single delegate. Every method first notifies an
 * optional OrangeHook with this wrapper's id, version and the method's name, then calls the
 * same-named plugin method. The methods differ only in how they handle a failure from the
 * delegate.
 */
package com.oplus.orange.gen;

public final class OrangeGen implements com.oplus.rensalia.open.framework.IAIPlugin, com.oplus.orange.library.IPlugin {

    /**
     * Sent only to the hook together with version; the plugin's own getId and getVersion report
     * their own values, not these.
     */
    private String id;
    private int version;
    private com.oplus.aiunit.plugin.nlpCws.NlpCwsPlugin plugin = new com.oplus.aiunit.plugin.nlpCws.NlpCwsPlugin();
    /**
     * When null, each method skips the notification and only forwards the call.
     */
    private com.oplus.orange.library.OrangeHook hook;

    public OrangeGen(String id, int version) {
        this.id = id;
        this.version = version;
    }

    @Override
    public int attach(com.oplus.aiunit.core.ConfigPackage cp) {
        if (hook != null) {
            hook.call(id, version, "attach");
        }
        // There is no try block, so an exception from the plugin's attach propagates to the
        // caller, as it also does in detach.
        return plugin.attach(cp);
    }

    @Override
    public int detach(String name) {
        if (hook != null) {
            hook.call(id, version, "detach");
        }
        return plugin.detach(name);
    }

    @Override
    public String getId() {
        if (hook != null) {
            hook.call(id, version, "getId");
        }
        try {
            return plugin.getId();
        } catch (Throwable t) {
            // Any Throwable is caught, Errors included, and its message is logged at verbose level
            // under the plugin's simple class name.
            android.util.Log.v(plugin.getClass().getSimpleName(), "getId err." + t.getMessage());
        }
        // Reached only after the plugin threw, so callers get an empty id instead of an exception.
        return "";
    }

    @Override
    public int getSdkCode() {
        if (hook != null) {
            hook.call(id, version, "getSdkCode");
        }
        try {
            return plugin.getSdkCode();
        } catch (Throwable t) {
            android.util.Log.v(plugin.getClass().getSimpleName(), "getSdkCode err." + t.getMessage());
        }
        // Returned only when getSdkCode threw, which callers cannot tell apart from a real code of
        // zero.
        return 0;
    }

    @Override
    public String getSdkName() {
        if (hook != null) {
            hook.call(id, version, "getSdkName");
        }
        try {
            return plugin.getSdkName();
        } catch (Throwable t) {
            android.util.Log.v(plugin.getClass().getSimpleName(), "getSdkName err." + t.getMessage());
        }
        return "";
    }

    @Override
    public int getVersion() {
        if (hook != null) {
            hook.call(id, version, "getVersion");
        }
        try {
            return plugin.getVersion();
        } catch (Throwable t) {
            android.util.Log.v(plugin.getClass().getSimpleName(), "getVersion err." + t.getMessage());
        }
        return 0;
    }

    @Override
    public void onCreate(android.content.Context host, android.content.Context library) {
        if (hook != null) {
            hook.call(id, version, "onCreate");
        }
        try {
            plugin.onCreate(host, library);
        } catch (Throwable t) {
            // Here the log tag comes from the library Context's class rather than the plugin's,
            // unlike the other catch blocks.
            android.util.Log.v(library.getClass().getSimpleName(), "onCreate err." + t.getMessage());
        }
    }

    @Override
    public void onCreate(android.content.Context host, android.content.Context library, com.oplus.orange.plugin.ORuntime runtime) {
        if (hook != null) {
            hook.call(id, version, "onCreate");
        }
        try {
            plugin.onCreate(host, library, runtime);
        } catch (Throwable t) {
            android.util.Log.v(library.getClass().getSimpleName(), "onCreate err." + t.getMessage());
        }

    }

    @Override
    public void onDestroy() {
        if (hook != null) {
            hook.call(id, version, "onDestroy");
        }
        try {
            plugin.onDestroy();
        } catch (Throwable t) {
            android.util.Log.v(plugin.getClass().getSimpleName(), "onDestroy err." + t.getMessage());
        }
    }

    @Override
    public int process(com.oplus.aiunit.core.FramePackage input) {
        if (hook != null) {
            hook.call(id, version, "process");
        }
        // Frame processing is forwarded without a try block, so the plugin's return code and any
        // exception reach the caller unchanged.
        return plugin.process(input);
    }

}
