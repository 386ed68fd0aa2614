/*
 * Stand-in for the vendor settings library's search provider base
 * com.oplus.settingslib.provider.OplusSearchIndexablesProvider, which no registry serves: a
 * read-only ContentProvider that answers the Settings search indexer's three queries (the
 * indexable XML screens, the raw entries and the keys not to index) from the subclass.
 */
package com.oplus.settingslib.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public abstract class OplusSearchIndexablesProvider extends ContentProvider {

    public static final String PATH_XML_RESOURCES = "indexables_xml_res";
    public static final String PATH_RAW_DATA = "indexables_raw";
    public static final String PATH_NON_INDEXABLE_KEYS = "non_indexables_key";

    public abstract Cursor queryXmlResources();

    public abstract Cursor queryRawData();

    public abstract Cursor queryNonIndexableKeys();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getLastPathSegment();
        if (PATH_XML_RESOURCES.equals(path)) {
            return queryXmlResources();
        } else if (PATH_RAW_DATA.equals(path)) {
            return queryRawData();
        } else if (PATH_NON_INDEXABLE_KEYS.equals(path)) {
            return queryNonIndexableKeys();
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
