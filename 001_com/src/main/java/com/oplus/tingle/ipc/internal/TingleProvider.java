/*
 * Hooks setup into process start. When the provider is created it initializes Logger2. Then, only
 * in a process whose package differs from PackageUtils.getHostPackageName(), it records the
 * Application on MasterConnector and appends six listener objects to MasterConnector.listeners.
 * All data methods return null or 0, so the provider is used only for its onCreate side effects.
 */
package com.oplus.tingle.ipc.internal;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import b3.PackageUtils;
import support.hash.BaseHasher;
import app.base.IndexedBase;
import app.version.Logger2;

import com.oplus.tingle.ipc.MasterConnector;

import java.util.concurrent.CopyOnWriteArrayList;

public class TingleProvider extends ContentProvider
{
    @Override
    public final boolean onCreate()
    {
        Logger2.init(getContext());
        Context context = getContext();

        if (!context.getApplicationInfo().packageName.equals(PackageUtils.getHostPackageName()))
        {
            IBinder masterBinder = MasterConnector.masterBinder;

            // getContext() is usually the Application itself; otherwise its application context is
            // cast, which assumes that context is an Application.
            if (context instanceof Application)
            {
                MasterConnector.application = (Application) context;
            }

            else
            {
                MasterConnector.application = (Application) context.getApplicationContext();
            }

            // The list is shared static state, so these entries are appended after whatever other
            // code has already added, in this fixed order.
            CopyOnWriteArrayList newInterceptors = MasterConnector.listeners;
            newInterceptors.add(new o8.RequestInterceptorA(7));
            newInterceptors.add(new r8.RetryInterceptor(7));
            newInterceptors.add(new o8.RequestInterceptorB(7));
            newInterceptors.add(new s8.CacheInterceptor(7));
            newInterceptors.add(new IndexedBase(7));
            newInterceptors.add(new BaseHasher(7));
        }

        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public final String getType(Uri uri)
    {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
