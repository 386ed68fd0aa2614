/*
 * Fades a card item's background from startColor to endColor by evaluating the ArgbEvaluator at
 * the stored animator's fraction on each frame, invalidating after each change. Nothing happens
 * once that animator stops running.
 */
package com.oplus.aiunit.settings

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import com.garberex.appcompat.cardlist.COUICardListSelectedItemLayout

class ColorAnimatorUpdateListener(
    private val animator: ValueAnimator,
    private val view: COUICardListSelectedItemLayout,
    private val startColor: Int,
    private val endColor: Int,
    private val evaluator: ArgbEvaluator
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        if (animator.isRunning) {
            val currentFraction = animator.animatedFraction
            if (currentFraction <= 0.0f) {
                view.setBackgroundColor(startColor)
                view.invalidate()
            }
            if (currentFraction >= 1.0f) {
                view.setBackgroundColor(endColor)
                view.invalidate()
            }
            // Example: fraction 0.5 yields the ARGB midpoint of the two colors.
            val animationValue = evaluator.evaluate(currentFraction, startColor, endColor)
            if (animationValue is Number) {
                view.setBackgroundColor(animationValue.toInt())
                view.invalidate()
            }
        }
    }
}
