/*
 * Maps each TrackEnv constant's ordinal to a switch case number; only TEST is given case 1, and
 * every other constant stays at 0.
 */
package com.oplus.nearx.track.internal.remoteconfig.control;

import com.oplus.nearx.track.internal.common.TrackEnv;

public final class TrackEnvSwitchMap {
    public static final int[] $SwitchMap$com$oplus$nearx$track$internal$common$TrackEnv = new int[TrackEnv.values().length];

    static {
        $SwitchMap$com$oplus$nearx$track$internal$common$TrackEnv[TrackEnv.TEST.ordinal()] = 1;
    }
}
