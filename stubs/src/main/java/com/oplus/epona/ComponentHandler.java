/*
 * Stand-in for the Epona dynamic component com.oplus.epona.ComponentHandler, which no registry
 * serves: a component registered under its name that answers requests with a response. An
 * asynchronous call answers through the callback; by default it hands on the synchronous answer.
 */
package com.oplus.epona;

public interface ComponentHandler {
    String getName();

    Response call(Request request);

    default void asyncCall(Request request, Call.Callback callback) {
        callback.onReceive(call(request));
    }
}
