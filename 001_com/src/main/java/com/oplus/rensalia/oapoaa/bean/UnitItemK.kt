/*
 * Holds three Int values of a unit, id, version and device, each defaulting to -1, and moves them
 * through a Parcel as three consecutive Ints.
 */
package com.oplus.rensalia.oapoaa.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 算子信息Data Class
 *
 * @param id 算子ID
 * @param version 算子版本
 * @param device 算子运行device
 */
data class UnitItemK(
    var id: Int = -1,
    var version: Int = -1,
    var device: Int = -1
) : Parcelable {
    /**
     * Reads id, version and device in that order, matching writeToParcel; a default instance
     * round-trips as three -1 values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(version)
        parcel.writeInt(device)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UnitItemK> {
        override fun createFromParcel(parcel: Parcel): UnitItemK {
            return UnitItemK(parcel)
        }

        override fun newArray(size: Int): Array<UnitItemK?> {
            return arrayOfNulls(size)
        }
    }

}
