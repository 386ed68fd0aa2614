/*
 * Receives service connection events; implementers must handle connect and failure, while
 * connecting and disconnect default to no-ops.
 */
package com.oplus.rensalia.core.callback;

public interface ConnectionCallback {
    void onServiceConnect();

    void onServiceConnectFailed(int i);

    default void onServiceConnecting() {
    }

    default void onServiceDisconnect() {
    }
}
