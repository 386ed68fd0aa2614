package com.oplus.rensalia.core.dratelin;

public final class R {
    private R() {
    }
}
