/*
 * Exposes one shared Companion instance; neither class declares any other members.
 */
package com.oplus.rensalia.download.core;

public final class DownloadHelper {
    public static final Companion Companion = new Companion();

    public static final class Companion {
    }
}
