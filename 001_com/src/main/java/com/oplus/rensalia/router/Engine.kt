/*
 * Engine holds an id and a version, and can be copied with clone or sent across a Parcel. Fields
 * are written int-then-long and read back in the same order.
 */
package com.oplus.rensalia.router

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class Engine() : Parcelable {
    var id: Int = 0
    var version: Long = 0

    /**
     * The read order must match writeToParcel exactly; swapping it would misread the long as an
     * int.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        version = parcel.readLong()
    }

    /**
     * Returns a separate instance, so changing the copy leaves this one unchanged.
     */
    fun clone(): Engine {
        val engine = Engine()
        engine.id = id
        engine.version = version
        return engine
    }

    override fun toString(): String {
        return "Engine(id:$id, version:$version)"
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeLong(version)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Engine> {
        override fun createFromParcel(parcel: Parcel): Engine {
            return Engine(parcel)
        }

        override fun newArray(size: Int): Array<Engine?> {
            return arrayOfNulls(size)
        }
    }
}
