/*
 * Forwards three stored objects to one of three static helpers, chosen by kind. One constructor
 * fixes the handshake case and the other takes any kind with two generic arguments.
 */
package androidx.room;

import com.ixsalin.cryptography.noiseprotocol.HandshakeState;
import com.ixsalin.cryptography.noiseprotocol.NoiseUtil;
import com.oplus.aiunit.core.base.FrameDetector;
import com.oplus.aiunit.core.base.FrameInputSlot;
import com.oplus.aiunit.core.callback.ProcessCallback;

import java.util.List;

import org.json.JSONObject;

public final class f implements Runnable {
    public final int a;
    public final Object c;
    public final Object d;
    public final Object b;

    /**
     * Fixes kind to 1 and places payload in b and message in d, the slots case 1 reads them from.
     */
    public f(HandshakeState state, JSONObject message, String payload) {
        this.a = 1;
        this.c = state;
        this.d = message;
        this.b = payload;
    }

    /**
     * Stores first in b and second in d; run reads b before d in every branch.
     */
    public f(Object target, int kind, Object first, Object second) {
        this.a = kind;
        this.c = target;
        this.b = first;
        this.d = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any kind other than 0 or 1 runs the frame-processing call.
        switch (this.a) {
            case 0:
                QueryInterceptorDatabase.d((QueryInterceptorDatabase) this.c, (String) this.b, (List) this.d);
                return;
            case 1:
                NoiseUtil.processHandshake((HandshakeState) this.c, (JSONObject) this.d, (String) this.b);
                return;
            default:
                FrameDetector.processFrame((FrameDetector) this.c, (FrameInputSlot) this.b, (ProcessCallback) this.d);
                return;
        }
    }
}
