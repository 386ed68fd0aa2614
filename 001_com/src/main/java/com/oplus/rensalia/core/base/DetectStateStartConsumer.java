package com.oplus.rensalia.core.base;

import com.oplus.rensalia.core.callback.DetectStateCallback;

import java.util.function.Consumer;

/**
 * Calls {@link DetectStateCallback#onStart()} on each callback it is given.
 */
public final class DetectStateStartConsumer implements Consumer {
    /**
     * Raw Consumer: any non-DetectStateCallback argument throws ClassCastException, and null
     * throws NullPointerException.
     */
    @Override
    public final void accept(Object obj) {
        ((DetectStateCallback) obj).onStart();
    }
}
