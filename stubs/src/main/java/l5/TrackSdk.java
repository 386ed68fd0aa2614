/*
 * Stand-in for the statistics SDK's sender l5.TrackSdk, which no registry serves: it stores each
 * event bean of an app whose tracker is registered (TrackerCache) in its database (oplus_track.db)
 * and, when the system property debug.oplus.statistics.upload_url names an upload server, posts
 * every stored record in one batch (a JSON array of each bean's app id and parameters) after each
 * new record; the server's 2xx answer removes the batch, any other answer or an I/O error keeps it
 * for the next try. A bean of an app with no tracker is dropped.
 */
package l5;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemProperties;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import n5.CommonBatchBean;
import n5.CommonBean;
import org.json.JSONArray;
import org.json.JSONObject;
import r5.AppCodeProvider;

public final class TrackSdk {

    public static final String UPLOAD_URL_PROPERTY = "debug.oplus.statistics.upload_url";
    private static final ExecutorService STORE = Executors.newSingleThreadExecutor();

    private TrackSdk() {
    }

    public static void send(CommonBean bean, int flagSendTo) {
        record(bean.context, bean.appId, bean.params);
    }

    public static void send(CommonBatchBean bean, int flagSendTo) {
        record(bean.context, bean.appId, bean.params);
    }

    private static void record(Context context, String appId, Map<String, String> params) {
        Context app = context.getApplicationContext();
        String appCode = AppCodeProvider.appCodes.get(app);
        synchronized (TrackerCache.class) {
            if (appCode == null || !TrackerCache.trackers.containsKey(appCode)) {
                return;
            }
        }
        String body;
        try {
            body = new JSONObject(params).put("appId", appId).toString();
        } catch (Exception e) {
            return;
        }
        STORE.execute(() -> storeAndUpload(app, body));
    }

    private static void storeAndUpload(Context context, String body) {
        try (SQLiteDatabase db = context.openOrCreateDatabase("oplus_track.db", Context.MODE_PRIVATE, null)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS record (_id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT NOT NULL)");
            ContentValues values = new ContentValues();
            values.put("body", body);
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
