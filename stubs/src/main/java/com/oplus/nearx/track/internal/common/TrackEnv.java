/* Stand-in for the tracking SDK's environment type com.oplus.nearx.track.internal.common.TrackEnv, which no registry serves: the release and test environments. */
package com.oplus.nearx.track.internal.common;

public enum TrackEnv {
    RELEASE,
    TEST
}
