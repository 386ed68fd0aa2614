/*
 * Stand-in for the vendor widget library's dialog animation settings animation.DialogAnimConfig,
 * which no registry serves: the animation level dialogs use, 0 for none.
 */
package animation;

public final class DialogAnimConfig {
    /** Full dialog animations. */
    public static int animLevel = 1;

    private DialogAnimConfig() {
    }
}
