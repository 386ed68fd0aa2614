/*
 * Reports whether a numeric download status counts as finished, which is true only for 2, 3, 4 and
 * 5.
 */
package com.oplus.rensalia.download.core;

import kotlin.jvm.JvmStatic;

public final class DownloadStatusKt {
    @JvmStatic
    public static final boolean isFinished(int status) {
        return status == 2 || status == 3 || status == 4 || status == 5;
    }
}
