/*
 * Holds the integer resource id of the app icon drawable.
 */
package com.oplus.rensalia.schedule;

public final class R$drawable {
    public static int app_icon = 2131231235;
    private R$drawable() {
    }
}
