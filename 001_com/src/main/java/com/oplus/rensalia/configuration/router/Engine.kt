/*
 * Carries an engine's id and version between processes as a Parcelable; the parcel constructor
 * reads fields in the order writeToParcel writes them, and copy returns a separate instance with
 * both values.
 */
package com.oplus.rensalia.configuration.router

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class Engine() : Parcelable {
    companion object CREATOR : Parcelable.Creator<Engine> {
        override fun createFromParcel(parcel: Parcel): Engine {
            return Engine(parcel)
        }

        override fun newArray(size: Int): Array<Engine?> {
            return arrayOfNulls(size)
        }
    }

    var id = 0
    var version = 0L

    /**
     * Reads the int before the long, matching writeToParcel; changing one order without the other
     * would scramble both fields.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        version = parcel.readLong()
    }

    fun copy(): Engine {
        return Engine().also {
            it.id = id
            it.version = version
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeLong(version)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Engine(id:$id, version:$version)"
    }
}
