/*
 * Maps animation progress to one pulse: 0 below 0, a linear rise to 1 by 0.0833, a hold at 1 until
 * 0.2917, then a linear fall to 0 at 0.6667.
 */
package com.oplus.rensalia.settings;

import android.animation.TimeInterpolator;

public final class PulseInterpolator implements TimeInterpolator {
    @Override
    public final float getInterpolation(float factor) {
        if (factor < 0.0f) {
            return 0.0f;
        }
        if (factor < 0.083333336f) {
            return factor / 0.083333336f;
        }
        if (factor < 0.29166666f) {
            return 1.0f;
        }
        if (factor < 0.6666666f) {
            // 0.375 is the width of the fall, so it starts at exactly 1; for example, a factor of
            // 0.479 gives (0.6667 − 0.479) / 0.375 ≈ 0.5.
            return (0.6666666f - factor) / 0.375f;
        }
        return 0.0f;
    }
}
