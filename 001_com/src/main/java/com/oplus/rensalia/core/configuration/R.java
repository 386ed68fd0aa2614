package com.oplus.rensalia.core.configuration;

public final class R {
    private R() {
    }
}
