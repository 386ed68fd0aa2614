package app.popup;

import android.content.Context;

import item.BasePopupItem;

/** Popup item that is created together with a mirror item and forwards start and stop to it. */
public final class CascadingPopupItem extends BasePopupItem {
  /**
   * Set only on the primary item, and partner is set only on the mirror. So after construction
   * exactly one of the two is non-null.
   */
  public CascadingPopupItem mirror = null;
  public CascadingPopupItem partner = null;

  /** Creates the primary item. Pass {@code null} partner to auto-create the mirror. */
  public CascadingPopupItem(Context context, CascadingPopupItem partner) {
    super(context, 1);
    if (partner == null) {
      // The mirror receives a non-null partner, so it creates no mirror of its own and
      // construction does not recurse.
      this.mirror = new CascadingPopupItem(context, this);
    } else {
      this.partner = partner;
    }
    this.autoStart = false;
    this.autoStop = false;
  }

  /** Runs the base start on the mirror and the partner, then on this item. */
  @Override
  public final void onStartInternal() {
    // Calls the base start directly, so the other item's override never runs and does not bounce
    // back to this one.
    if (mirror != null) mirror.superOnStartInternal();
    if (partner != null) partner.superOnStartInternal();
    super.onStartInternal();
  }

  /** Runs the base stop on the mirror and the partner, then on this item. */
  @Override
  public final void onStopInternal() {
    // Calls the base stop directly, so the other item's override never runs and does not bounce
    // back to this one.
    if (mirror != null) mirror.superOnStopInternal();
    if (partner != null) partner.superOnStopInternal();
    super.onStopInternal();
  }

  private void superOnStartInternal() {
    super.onStartInternal();
  }

  private void superOnStopInternal() {
    super.onStopInternal();
  }
}
