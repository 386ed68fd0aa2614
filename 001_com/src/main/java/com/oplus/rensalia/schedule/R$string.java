/*
 * Holds the integer resource id of one background-running notice string.
 */
package com.oplus.rensalia.schedule;

public final class R$string {
    public static int service_platform_running_background = 2131689933;
    private R$string() {
    }
}
