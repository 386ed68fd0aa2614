package layout

import android.widget.FrameLayout

/**
 * Holds a screen's content frame until its app bar is measured; the frame is then padded below the
 * bar. A null frame leaves nothing to pad.
 */
class ContentLayoutHolder(@JvmField val frame: FrameLayout?)
