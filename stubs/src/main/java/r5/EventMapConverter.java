/*
 * Stand-in for the statistics SDK's map converter r5.EventMapConverter, which no registry serves:
 * an event map as a JSON object, empty for no map.
 */
package r5;

import java.util.Map;

import org.json.JSONObject;

public final class EventMapConverter {

    private EventMapConverter() {
    }

    public static JSONObject toJson(Map<String, String> map) {
        return map == null ? new JSONObject() : new JSONObject(map);
    }
}
