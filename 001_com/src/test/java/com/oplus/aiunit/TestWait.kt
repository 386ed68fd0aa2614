package com.oplus.aiunit

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [condition] holds or [seconds] pass; returns the condition. The
 * program's background threads may need the main looper meanwhile, so it runs while waiting.
 */
fun waitFor(seconds: Int = 15, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return condition()
}
