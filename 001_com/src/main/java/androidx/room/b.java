/*
 * Dispatches one of five deferred actions chosen by the kind value, using two stored objects that
 * each branch casts to its own types. Most kinds forward both objects to a static helper; kind 3
 * does its work inline, resizing a button to match a text view.
 */
package androidx.room;

import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;

import com.heytap.nearx.tangramconfig.bean.ConfigVersionInfo;
import com.heytap.nearx.tangramconfig.impl.InnerConfigUpdateListener;
import com.oplus.rensalia.settings.widget.CustomProgressButton;
import com.oplus.statistics.strategy.ChattyEventTracker;

public final class b implements Runnable {
    /**
     * Selects the branch; values above 3 run the event-reporting call.
     */
    public final int a;
    /**
     * Cast to the receiver type of the chosen branch.
     */
    public final Object b;
    /**
     * Cast to the second argument type of the chosen branch.
     */
    public final Object c;

    public b(Object target, Object arg, int kind) {
        this.a = kind;
        this.b = target;
        this.c = arg;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                MultiInstanceInvalidationClient$callback$1.a((MultiInstanceInvalidationClient) this.b, (String[]) this.c);
                return;
            case 1:
                FragmentStrictMode.b((FragmentStrictMode.Policy) this.b, (Violation) this.c);
                return;
            case 2:
                InnerConfigUpdateListener.dispatchConfigUpdateFailed((InnerConfigUpdateListener) this.b, (ConfigVersionInfo) this.c);
                return;
            case 3:
                // The text view's width is read at run time, and View.getWidth returns 0 before
                // layout, so this is useful only after the view has been measured.
                TextView textView = (TextView) this.c;
                CustomProgressButton customProgressButton = (CustomProgressButton) this.b;
                customProgressButton.setTouchModeWidth(textView.getWidth());
                customProgressButton.setWidth(textView.getWidth());
                // Requests a redraw, because changing the width alone does not repaint the button.
                customProgressButton.invalidate();
                return;
            default:
                ChattyEventTracker.reportEvents((ChattyEventTracker) this.b, (Context) this.c);
                return;
        }
    }
}
