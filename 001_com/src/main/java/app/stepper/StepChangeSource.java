package app.stepper;

/**
 * Implementers report step changes to the listener passed here.
 */
public interface StepChangeSource {

  /**
   * Sets the on step change listener.
   *
   * @param listener the new on step change listener
   */
  void setOnStepChangeListener(StepChangeListener listener);
}
