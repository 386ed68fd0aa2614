package com.oplus.rensalia.ui;

/**
 * Holds two XML resource identifiers as static fields, and the class cannot be instantiated.
 */
public final class R$xml {
    public static int file_paths = 2131886080;
    public static int network_security_config = 2131886086;

    private R$xml() {
    }
}
