/*
 * Shares one Gson instance across callers, created when the object is first accessed.
 */
package app.storage

import com.google.gson.Gson

object GsonHolder {
    val gson: Gson = Gson()
}
