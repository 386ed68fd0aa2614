/*
 * Stand-in for the system Settings library's switch-tile base preference.StepChangeListener, which
 * no registry serves: the Settings app creates the tile, reads its service info, switch key and
 * state, and hands the user's toggle to it.
 */
package preference;

public abstract class StepChangeListener {

    public abstract ServiceInfo getServiceInfo();

    public abstract String getSwitchKey();

    public abstract boolean isChecked();

    public abstract void onCheckedChanged(boolean checked);

    /** The Settings category the tile shows under. */
    public static class ServiceInfo {
        public String name;
    }
}
