/*
 * Forwards each WindowFeature into priteVikFeature.b. On the main thread it assigns the value
 * directly, and from any other thread it uses postValue instead.
 */
package pritevik.feature

import android.os.Looper
import com.garberex.component.pritevik.PriteVikFeature
import com.garberex.component.pritevik.status.WindowFeature
import java.util.function.Consumer

class WindowFeatureConsumer(val priteVikFeature: PriteVikFeature) : Consumer<WindowFeature> {
    override fun accept(value: WindowFeature) {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            priteVikFeature.b.value = value
        } else {
            priteVikFeature.b.postValue(value)
        }
    }
}
