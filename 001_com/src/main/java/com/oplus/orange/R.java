package com.oplus.orange;

public final class R {
    private R() {
    }
}
