/*
 * Stand-in for the vendor build info com.oplus.os.OplusBuild, which no registry serves: only the
 * members the program calls. A device without the vendor OS has no vendor OS version, reported as 0.
 */
package com.oplus.os;

public final class OplusBuild {

    private OplusBuild() {
    }

    public static int getOplusOSVERSION() {
        return 0;
    }
}
