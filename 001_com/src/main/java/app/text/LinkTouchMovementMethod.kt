/*
 * Adds press feedback to text links: on touch down the LinkSpan under the finger is marked
 * highlighted and redrawn, and on release, cancel or outside touch the mark is cleared. On release
 * it also finds any ClickableSpan at that point and calls its onClick if the touch stayed inside
 * the span and the view height.
 */
package app.text

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

class LinkTouchMovementMethod : LinkMovementMethod() {
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Turns view coordinates into layout coordinates; e.g. x 50 with left padding 20 and
            // scrollX 10 gives 40.
            var x = event.x.toInt()
            var y = event.y.toInt()
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop
            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            val link = buffer.getSpans(off, off, LinkSpan::class.java)
            // pressedSpan lives in the companion, so only one span across all views can be marked
            // at a time.
            if (pressedSpan == null) {
                if (link.isNotEmpty()) {
                    pressedSpan = link[0]
                    link[0].highlighted = true
                    widget.invalidate()
                }
            }
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_OUTSIDE) {
            if (pressedSpan != null) {
                pressedSpan!!.highlighted = false
                pressedSpan = null
                widget.invalidate()
            }
        }
        if (event.action == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            val link = buffer.getSpans(off, off, ClickableSpan::class.java)

            if (link.isNotEmpty()) {
                val span= link[0]
                val start = buffer.getSpanStart(span)
                val end = buffer.getSpanEnd(span)

                // y minus scrollY is back in view terms; a release past measuredHeight or above
                // the top only clears the selection.
                if (off < start || off > end) {
                    Selection.removeSelection(buffer)
                } else if (y - widget.scrollY > widget.measuredHeight || y - widget.scrollY < 0) {
                    Selection.removeSelection(buffer)
                } else {
                    span.onClick(widget)
                }
                // Returning true consumes every release over a span, so super never sees it.
                return true
            } else {
                Selection.removeSelection(buffer)
            }
        }

        return super.onTouchEvent(widget, buffer, event)
    }

    companion object {
        var pressedSpan: LinkSpan? = null
        val instance: LinkTouchMovementMethod = LinkTouchMovementMethod()
    }
}
