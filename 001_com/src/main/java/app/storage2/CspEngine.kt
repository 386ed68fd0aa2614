package app.storage2

import android.content.Context
import android.util.Log
import com.oplus.okvrw.base.b
import com.oplus.okvrw.base.c_2
import com.oplus.okvrw.base.d

class CspEngine(context: Context)
    : d(context)
{
    override fun a(): Boolean {
        return true
    }

    /**
     * Returns a SharedPrefsStorage for name; settings is only logged. If construction throws, the
     * error is logged and null is returned.
     */
    override fun b(name: String, settings: c_2): b? {
        return try {
            Log.d("CSPEngine", "createRW $name settings = $settings")
            SharedPrefsStorage(a, name)
        } catch (e: Throwable) {
            Log.e("CSPEngine", "createRW $name err. $e")
            null
        }
    }

    companion object
}
