package com.oplus.rensalia.core.callback;

/**
 * Told when a detect starts.
 */
public interface DetectStateCallback {
    void onStart();
}
