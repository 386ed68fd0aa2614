/*
 * Stand-in for the Epona call type com.oplus.epona.Call, which no registry serves: a request ready
 * to run, synchronously or with a callback that receives the response.
 */
package com.oplus.epona;

public interface Call {
    Response execute();

    void asyncExecute(Callback callback);

    interface Callback {
        void onReceive(Response response);
    }
}
