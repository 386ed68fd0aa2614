/*
 * A COUIInstallLoadProgress that counts a touch as a tap only if it is released inside its bounds
 * and within the system touch slop of where it went down. On such a tap it hands itself to the
 * ProgressButtonStyler set through setActionEventChangeListener. Every event is still passed on to
 * the superclass.
 */
package com.oplus.rensalia.settings.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import app.dialog.ProgressButtonStyler
import com.garberex.appcompat.progressbar.COUIInstallLoadProgress
import kotlin.math.abs

class CustomProgressButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : COUIInstallLoadProgress(
    context, attrs, defStyleAttr
) {

    private var actionEventListener: ProgressButtonStyler? = null
    /**
     * Scaled touch slop in pixels, read once from ViewConfiguration. It is the largest x or y
     * drift a tap may have.
     */
    private val touchSlop: Int
    private var downX = 0f
    private var downY = 0f

    init {
        val vc = ViewConfiguration.get(context)
        touchSlop = vc.scaledTouchSlop
    }

    /**
     * Always returns true, so the view keeps getting the rest of a gesture. With a slop of 8, a
     * down at (10,10) and an up at (15,17) drift 5 and 7, so the listener runs. An up at (20,10)
     * drifts 10, so it does not.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }

            MotionEvent.ACTION_UP -> if (isClickable() && isEnabled()) {
                val x = event.x
                val y = event.y
                val width = getWidth()
                val height = getHeight()
                // a tap released inside the view without moving beyond the touch slop
                if (width > 0 && height > 0 && x >= 0 && y >= 0 && x < width && y < height && abs(
                        (event.x - downX).toDouble()
                    ) <= touchSlop && abs((event.y - downY).toDouble()) <= touchSlop
                ) {
                    actionEventListener?.applyProgressStyle(this)
                }
            }
        }
        super.onTouchEvent(event)
        return true
    }

    fun setActionEventChangeListener(listener: ProgressButtonStyler?) {
        actionEventListener = listener
    }
}
