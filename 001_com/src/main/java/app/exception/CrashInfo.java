/*
 * Holds a module id, its ErrorLog config and a captured stack trace, and turns a CrashEntity into
 * a JSONObject by reading its JsonField-annotated fields through reflection.
 */
package app.exception;

import android.text.TextUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.CrashEntity;
import app.json.JsonField;
import app.log.ErrorLog;

public final class CrashInfo {
    public long moduleId;
    public ErrorLog config;
    public String stackTrace;

    public static JSONObject toJson(CrashEntity crashEntity) throws IllegalAccessException, JSONException {
        if (crashEntity == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        Class<?> cls = CrashEntity.class;
        // Walks CrashEntity and each superclass up to but excluding Object, so inherited annotated
        // fields are included; when two levels share a key the superclass value wins because it is
        // put last.
        do {
            for (Field field : cls.getDeclaredFields()) {
                JsonField jsonField = field.getAnnotation(JsonField.class);
                if (jsonField != null) {
                    String value = jsonField.value();
                    if (TextUtils.isEmpty(value)) {
                        value = field.getName();
                    }
                    field.setAccessible(true);
                    // Every value is stored as text, so a null field becomes the string null.
                    jsonObject.put(value, String.valueOf(field.get(crashEntity)));
                }
            }
            cls = cls.getSuperclass();
        } while (cls != null && cls != Object.class);
        return jsonObject;
    }
}
