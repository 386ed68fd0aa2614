/*
 * Holds the generated integer resource ID for the app name string.
 */
package com.oplus.nearx.visulization_assist;

public final class R$string {
    public static int app_name = 2131689505;

    private R$string() {
    }
}
