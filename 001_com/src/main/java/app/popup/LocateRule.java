package app.popup;

import androidx.annotation.NonNull;

/** Rule that adjusts the bounds held by a locate state. */
public interface LocateRule extends PopupRule {

    /**
     * Updates the bounds of the given state according to this rule.
     */
    void applyLocation(@NonNull LocateState state);
}
