/*
 * Stand-in for the statistics agent com.oplus.statistics.OplusTrack, which no registry serves: init
 * registers the app's tracker with the statistics SDK (stubs/l5, r5), and each event goes to the
 * SDK's sender (l5.TrackSdk) as the SDK's bean, with its log tag, event id and map (or maps) as
 * parameters. l gives a log message: the text it is given.
 */
package com.oplus.statistics;

import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.Map;

import l5.TrackSdk;
import l5.TrackerCache;
import n5.CommonBatchBean;
import n5.CommonBean;
import org.json.JSONArray;
import r5.AppCodeProvider;
import r5.EventMapConverter;

public final class OplusTrack {

    private OplusTrack() {
    }

    public static void init(Context context) {
        String appCode = AppCodeProvider.getAppCode(context);
        AppCodeProvider.appCodes.put((Application) context.getApplicationContext(), appCode);
        synchronized (TrackerCache.class) {
            if (!TrackerCache.trackers.containsKey(appCode)) {
                TrackerCache.trackers.put(appCode, new TrackerCache(context));
            }
        }
    }

    public static boolean onCommon(Context context, String appId, String logTag, String eventId,
                                   Map<String, String> logMap) {
        CommonBean bean = new CommonBean(context);
        bean.appId = appId;
        bean.logTag = logTag;
        bean.addParam("logTag", logTag);
        bean.eventId = eventId;
        bean.addParam("eventID", eventId);
        bean.logMap = EventMapConverter.toJson(logMap).toString();
        bean.addParam("logMap", bean.logMap);
        TrackSdk.send(bean, 1);
        return true;
    }

    public static boolean onCommonBatch(Context context, String appId, String logTag, String eventId,
                                        List<Map<String, String>> logMapList, int flagSendTo) {
        CommonBatchBean bean = new CommonBatchBean(context);
        bean.appId = appId;
        bean.logTag = logTag;
        bean.addParam("logTag", logTag);
        bean.eventId = eventId;
        bean.addParam("eventID", eventId);
        JSONArray maps = new JSONArray();
        for (Map<String, String> map : logMapList) {
            maps.put(EventMapConverter.toJson(map));
        }
        bean.mapList = maps.toString();
        bean.addParam("mapList", bean.mapList);
        TrackSdk.send(bean, flagSendTo);
        return true;
    }

    public static Object l(String message) {
        return message;
    }
}
