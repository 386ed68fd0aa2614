package com.oplus.rensalia.core.statistic;

public final class R {
    private R() {
    }
}
