/*
 * Stand-in for the statistics agent com.oplus.statistics.OplusTrack, which no registry serves: it
 * stores each event record in its database (oplus_track.db) and, when the system property
 * debug.oplus.statistics.upload_url names an upload server, posts every stored record in one batch
 * (a JSON array) after each new record; the server's 2xx answer removes the batch, any other answer
 * or an I/O error keeps it for the next try. It also keeps the records in a bounded in-memory queue
 * and hands each on to a registered listener.
 */
package com.oplus.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemProperties;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OplusTrack {

    /** Receives every record that is accepted after init. */
    public interface RecordListener {
        void onRecord(Record record);
    }

    /** One event as handed to onCommon / onCommonBatch. */
    public static final class Record {
        public final String appId;
        public final String logTag;
        public final String eventId;
        public final List<Map<String, String>> data;
        public final int flagSendTo;

        Record(String appId, String logTag, String eventId, List<Map<String, String>> data, int flagSendTo) {
            this.appId = appId;
            this.logTag = logTag;
            this.eventId = eventId;
            this.data = data;
            this.flagSendTo = flagSendTo;
        }
    }

    public static final String UPLOAD_URL_PROPERTY = "debug.oplus.statistics.upload_url";
    private static final int MAX_RECORDS = 500;
    private static final ExecutorService STORE = Executors.newSingleThreadExecutor();
    private static final ConcurrentLinkedQueue<Record> RECORDS = new ConcurrentLinkedQueue<>();
    private static volatile Context appContext;
    private static volatile RecordListener listener;

    private OplusTrack() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setRecordListener(RecordListener recordListener) {
        listener = recordListener;
    }

    /** Takes and clears the records kept so far. */
    public static List<Record> drainRecords() {
        List<Record> out = new ArrayList<>();
        Record r;
        while ((r = RECORDS.poll()) != null) {
            out.add(r);
        }
        return out;
    }

    public static boolean onCommon(Context context, String appId, String logTag, String eventId,
                                   Map<String, String> logMap) {
        Map<String, String> copy = logMap == null ? new HashMap<>() : new HashMap<>(logMap);
        return record(new Record(appId, logTag, eventId, Collections.singletonList(copy), 1));
    }

    public static boolean onCommonBatch(Context context, String appId, String logTag, String eventId,
                                        List<Map<String, String>> logMapList, int flagSendTo) {
        List<Map<String, String>> copy = new ArrayList<>();
        if (logMapList != null) {
            for (Map<String, String> m : logMapList) {
                copy.add(m == null ? new HashMap<>() : new HashMap<>(m));
            }
        }
        return record(new Record(appId, logTag, eventId, copy, flagSendTo));
    }

    private static boolean record(Record record) {
        if (appContext == null) {
            return false;
        }
        while (RECORDS.size() >= MAX_RECORDS) {
            RECORDS.poll();
        }
        RECORDS.offer(record);
        final Context context = appContext;
        STORE.execute(() -> storeAndUpload(context, record));
        RecordListener l = listener;
        if (l != null) {
            l.onRecord(record);
        }
        return true;
    }

    private static void storeAndUpload(Context context, Record record) {
        try (SQLiteDatabase db = context.openOrCreateDatabase("oplus_track.db", Context.MODE_PRIVATE, null)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS record (_id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT NOT NULL)");
            JSONArray data = new JSONArray();
            for (Map<String, String> m : record.data) {
                data.put(new JSONObject(m));
            }
            ContentValues values = new ContentValues();
            values.put("body", new JSONObject().put("appId", record.appId).put("logTag", record.logTag)
                    .put("eventId", record.eventId).put("data", data).toString());
            db.insert("record", null, values);

            String url = SystemProperties.get(UPLOAD_URL_PROPERTY, "");
            if (url.isEmpty()) {
                return;
            }
            JSONArray batch = new JSONArray();
            long lastId = 0;
            try (Cursor c = db.rawQuery("SELECT _id, body FROM record ORDER BY _id", null)) {
                while (c.moveToNext()) {
                    lastId = c.getLong(0);
                    batch.put(new JSONObject(c.getString(1)));
                }
            }
            if (post(url, batch.toString())) {
                db.delete("record", "_id <= ?", new String[]{String.valueOf(lastId)});
            }
        } catch (Exception e) {
            // What is stored stays for the next try.
        }
    }

    private static boolean post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code / 100 == 2;
        } catch (Exception e) {
            return false;
        }
    }
}
