/*
 * Stand-in for the tracking SDK's event record com.oplus.nearx.track.internal.record.TrackBean,
 * which no registry serves: only the member the program uses, the event's info as a JSON text.
 */
package com.oplus.nearx.track.internal.record;

public class TrackBean {
    public String event_info;
}
