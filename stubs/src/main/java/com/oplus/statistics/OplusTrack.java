/* Stand-in for the statistics agent com.oplus.statistics.OplusTrack, which no registry serves: it keeps each event record in a bounded in-memory queue and hands it on to a registered listener; it uploads nothing. */
package com.oplus.statistics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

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

    private static final int MAX_RECORDS = 500;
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
        RecordListener l = listener;
        if (l != null) {
            l.onRecord(record);
        }
        return true;
    }
}
