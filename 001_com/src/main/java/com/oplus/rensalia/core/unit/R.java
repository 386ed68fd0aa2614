package com.oplus.rensalia.core.unit;

public final class R {
    private R() {
    }
}
