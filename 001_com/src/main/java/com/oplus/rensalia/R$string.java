/*
 * Holds three fixed static int values; the private constructor prevents any instance.
 */
package com.oplus.rensalia;

public final class R$string {

    public static int app_platform_code = 2131689506;
    public static int osdk_security_code = 2131689834;
    public static int permission_code = 2131689840;

    private R$string() {
    }
}
