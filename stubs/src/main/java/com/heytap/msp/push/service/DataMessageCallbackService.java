/* Stand-in for the push SDK service com.heytap.msp.push.service.DataMessageCallbackService, which no registry serves: an Android Service whose processMessage receives data messages; with no push server nothing delivers messages to it on its own. */
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.DataMessage;

public class DataMessageCallbackService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void processMessage(Context context, DataMessage message) {
    }
}
