/*
 * Stand-in for the statistics SDK's event bean n5.CommonBean, which no registry serves: one event
 * (app id, log tag, event id and its map as JSON) and the parameters that are sent for it.
 */
package n5;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CommonBean {
    public final Context context;
    public final Map<String, String> params = new HashMap<>();
    public String appId;
    public String logTag;
    public String eventId;
    public String logMap;

    public CommonBean(Context context) {
        this.context = context;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }
}
