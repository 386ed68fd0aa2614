/*
 * Stand-in for the vendor binder interface com.oplus.app.IOplusProtectConnection, which no
 * registry serves: the result of a keep-background-running request.
 */
package com.oplus.app;

public interface IOplusProtectConnection {
    void onSuccess();

    void onError(int code);

    void onTimeout();

    abstract class Stub implements IOplusProtectConnection {
    }
}
