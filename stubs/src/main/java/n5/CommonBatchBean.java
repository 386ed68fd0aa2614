/*
 * Stand-in for the statistics SDK's batch bean n5.CommonBatchBean, which no registry serves: a
 * batch of events of one kind (app id, log tag, event id and the maps as a JSON array) and the
 * parameters that are sent for it.
 */
package n5;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CommonBatchBean {
    public final Context context;
    public final Map<String, String> params = new HashMap<>();
    public String appId;
    public String logTag;
    public String eventId;
    public String mapList;

    public CommonBatchBean(Context context) {
        this.context = context;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }
}
