/*
 * Stand-in for the vendor widget library's stepper press controller app.press.StepperController,
 * which no registry serves: it keeps whether the stepper's button is held down.
 */
package app.press;

public class StepperController {

    private boolean pressed;

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
