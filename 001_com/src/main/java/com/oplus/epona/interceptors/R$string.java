/*
 * Holds the integer resource id for the app_name string. The private constructor prevents
 * instances.
 */
package com.oplus.epona.interceptors;

public final class R$string {
    public static int app_name = 2131689505;

    private R$string() {
    }
}
