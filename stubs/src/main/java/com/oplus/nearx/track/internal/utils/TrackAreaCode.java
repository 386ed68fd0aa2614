/* Stand-in for the tracking SDK's area type com.oplus.nearx.track.internal.utils.TrackAreaCode, which no registry serves: the upload areas, each named by its code. */
package com.oplus.nearx.track.internal.utils;

public enum TrackAreaCode {
    CN,
    EU,
    RU,
    SA,
    SEA,
    US;

    public String getValue() {
        return name();
    }
}
