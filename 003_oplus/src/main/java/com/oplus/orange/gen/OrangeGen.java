/*
 * Wraps one ScanPlugin so that each of the five lifecycle calls (attach, detach, onCreate,
 * onDestroy, process) first notifies the optional OrangeHook, when it is non-null, with the stored
 * id, version and call name, then forwards the same arguments to the plugin and returns its result
 * unchanged. The hook runs before delegation, so it records a call even if the plugin then throws.
 */
package com.oplus.orange.gen;

import android.content.Context;

import com.oplus.aiunit.core.ConfigPackage;
import com.oplus.aiunit.core.FramePackage;
import com.oplus.rensalia.open.framework.IAIPlugin;
import com.oplus.aiunit.plugin.scan.ScanPlugin;
import com.oplus.orange.library.IPlugin;
import com.oplus.orange.library.OrangeHook;

public final class OrangeGen implements IAIPlugin, IPlugin {



    /**
     * Each wrapper creates its own ScanPlugin, which receives every forwarded call.
     */
    private ScanPlugin plugin = new ScanPlugin();
    private String id;
    private int version;
    private OrangeHook hook;
    public OrangeGen(String id, int version) {

        this.id = id;
        this.version = version;

    }



    public int attach(ConfigPackage cp){
        if(hook != null)hook.call(id, version, "attach");
        int value = plugin.attach(cp);
        return value;
    }

    public int detach(String reason){
        if(hook != null)hook.call(id, version, "detach");
        int value = plugin.detach(reason);
        return value;
    }
    public void onCreate(Context context, Context hostContext){
        if(hook != null)this.hook.call(id, version, "onCreate");

        plugin.onCreate(context, hostContext);
    }
    public void onDestroy(){
        if(hook != null)this.hook.call(id, version, "onDestroy");
        plugin.onDestroy();
    }
    public int process(FramePackage fp){
        if(hook != null)this.hook.call(id, version, "process");

       int value = plugin.process(fp);

          return value;


    }







}
