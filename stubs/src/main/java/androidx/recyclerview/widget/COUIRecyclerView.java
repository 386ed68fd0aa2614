/*
 * Stand-in for the vendor widget library's list view androidx.recyclerview.widget.COUIRecyclerView,
 * which no registry serves: an AndroidX RecyclerView.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;

public class COUIRecyclerView extends RecyclerView {

    private boolean enablePointerDownAction = true;

    public COUIRecyclerView(Context context) {
        super(context);
    }

    public COUIRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The vendor list reacts to a second finger going down; a plain RecyclerView has no such action. */
    public void setEnablePointerDownAction(boolean enable) {
        enablePointerDownAction = enable;
    }
}
