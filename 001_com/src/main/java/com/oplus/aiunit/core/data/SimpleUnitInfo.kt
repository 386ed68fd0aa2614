package com.oplus.aiunit.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * What a client learns of one unit of a detect: its id, name and state, whether it can run now
 * ([isAvailable]), whether it can never run here ([isUnsupportedBySelf]), and where it runs
 * ([runType]: 0 on the device, 1 otherwise).
 */
class SimpleUnitInfo(
    var id: Int,
    var name: String?,
    var state: Int
) : Parcelable {
    var isAvailable: Boolean = false
    var isUnsupportedBySelf: Boolean = false
    var runType: Int = 0

    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString(), parcel.readInt()) {
        isAvailable = parcel.readInt() != 0
        isUnsupportedBySelf = parcel.readInt() != 0
        runType = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(state)
        parcel.writeInt(if (isAvailable) 1 else 0)
        parcel.writeInt(if (isUnsupportedBySelf) 1 else 0)
        parcel.writeInt(runType)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String {
        return "SimpleUnitInfo(id=$id, name=$name, state=$state, " +
            "isAvailable=$isAvailable, isUnsupportedBySelf=$isUnsupportedBySelf, runType=$runType)"
    }

    companion object CREATOR : Parcelable.Creator<SimpleUnitInfo> {
        override fun createFromParcel(parcel: Parcel): SimpleUnitInfo {
            return SimpleUnitInfo(parcel)
        }

        override fun newArray(size: Int): Array<SimpleUnitInfo?> {
            return arrayOfNulls(size)
        }
    }
}
