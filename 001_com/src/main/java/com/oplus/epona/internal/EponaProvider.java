/*
 * Content provider that starts up the Epona singleton when the process creates providers, and can
 * dump the registered handlers and static providers. onCreate runs a one-time setup behind an
 * atomic flag. That setup stores the context and Application, hooks the activity tracker into
 * lifecycle callbacks, and registers the self handler under "oplus_epona". Only inside the
 * com.oplus.appplatform package does it also watch the log switch setting. The query, insert,
 * update, delete and getType methods do nothing, and call only reports launch success for
 * "launchComponent".
 */
package com.oplus.epona.internal;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.oplus.epona.ComponentHandler;
import com.oplus.epona.Epona;
import com.oplus.epona.provider.ProviderInfo;
import com.oplus.epona.provider.ProviderMethodInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.core.ActivityTracker;
import app.core.ProviderRegistry;
import handler.EponaSelfHandler;
import com.oplus.rensalia.base.utils.LogSwitchObserver;
import com.oplus.rensalia.base.utils.LogUtil;

public class EponaProvider extends ContentProvider {
    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = new Bundle();
        if ("launchComponent".equals(method)) {
            bundle.putBoolean("KEY_LAUNCH_SUCCESS", true);
        }
        return bundle;
    }

    @Override
    public final int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Only a dump whose first argument is "oplus_epona" prints Epona state. Null args, empty
        // args or any other first argument fall back to the default ContentProvider dump.
        if (args == null || args.length <= 0 || !"oplus_epona".equals(args[0])) {
            super.dump(fd, writer, args);
            return;
        }
        ProviderRegistry registry = Epona.getInstance().providerRegistry;
        registry.getClass();
        writer.println("---------start dump epona register info---------");
        writer.println("dynamic:");
        // The dynamic section prints one line per registered handler and skips handlers whose name
        // is null.
        for (Map.Entry<String, ComponentHandler> entry : registry.handlers.entrySet()) {
            if (entry.getValue().getName() != null) {
                writer.println(entry.getValue().getName());
            }
        }
        writer.println("");
        writer.println("static:");
        for (Map.Entry<String, ProviderInfo> entry2 : registry.providers.entrySet()) {
            ProviderInfo providerInfo = entry2.getValue();
            String name = providerInfo.getName();
            if (name != null) {
                writer.println(name + " : ");
            }
            // The method map comes by reflection from the private mMethods field. If the lookup or
            // access fails, the error is logged and only the provider's name line and a blank line
            // are printed.
            Map methods = null;
            try {
                Field methodsField = providerInfo.getClass().getDeclaredField("mMethods");
                methodsField.setAccessible(true);
                methods = (Map) methodsField.get(providerInfo);
            } catch (Exception e) {
                Log.e("ProviderRepo", e.toString());
            }
            if (methods != null) {
                // Each entry value is cast to ProviderMethodInfo, and null entries are skipped.
                for (Map.Entry cur : (Set<Map.Entry>) methods.entrySet()) {
                    if (cur != null) {
                        writer.println("    -> " + ((ProviderMethodInfo) cur.getValue()).getMethodName());
                    }
                }
            }
            writer.println("");
        }
        writer.println("-------------------- end -----------------------");
    }

    @Override
    @Nullable
    public final String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    @Nullable
    public final Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final boolean onCreate() {
        Context applicationContext = getContext();
        // getAndSet(true) lets only the first onCreate run the setup, so a later provider instance
        // registers no second set of lifecycle callbacks or content observers.
        if (!Epona.initialized.getAndSet(true)) {
            Epona epona = Epona.getInstance();
            epona.context = applicationContext;
            // When the provider's context is not itself an Application, the application context is
            // used instead.
            epona.application = applicationContext instanceof Application ? (Application) applicationContext : (Application) applicationContext.getApplicationContext();
            Application application = epona.application;
            ActivityTracker tracker = epona.activityTracker;
            // With a null Application, the tracker's lifecycle callbacks are never registered.
            if (application != null) {
                application.registerActivityLifecycleCallbacks(tracker.lifecycleCallbacks);
            }
            tracker.getClass();
            EponaSelfHandler eponaSelfHandler = EponaSelfHandler.getInstance();
            Objects.requireNonNull(eponaSelfHandler);
            // The self handler is stored under the same "oplus_epona" key that dump checks for.
            Epona.getInstance().serviceMap.put("oplus_epona", eponaSelfHandler);
            // read only so that LogUtil is loaded before the observer is registered
            boolean logEnabled = LogUtil.INSTANCE.getDevMode();
            // The observer is attached only inside the com.oplus.appplatform package and only when
            // a content resolver exists. notifyForDescendants is false, so only changes to the
            // exact log_switch_type URI trigger it.
            if (applicationContext != null && applicationContext.getContentResolver() != null && "com.oplus.appplatform".equals(applicationContext.getPackageName())) {
                Uri uriFor = Settings.System.getUriFor("log_switch_type");
                applicationContext.getContentResolver().registerContentObserver(uriFor, false, new LogSwitchObserver(null));
            }
        }
        // Returns true even when the setup was skipped because an earlier call already ran it.
        return true;
    }

    @Override
    @Nullable
    public final Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
