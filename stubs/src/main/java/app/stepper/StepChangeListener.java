/*
 * Stand-in for the vendor widget library's stepper listener app.stepper.StepChangeListener, which
 * no registry serves: the type of a listener that a stepper reports its step changes to.
 */
package app.stepper;

public interface StepChangeListener {
}
