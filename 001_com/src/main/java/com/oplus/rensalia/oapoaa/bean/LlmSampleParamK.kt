/*
 * Holds eight sampling settings and copies them to and from a Parcel; the parcel constructor reads
 * the fields back in exactly the order writeToParcel writes them.
 */
package com.oplus.rensalia.oapoaa.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 采样配置
 */
data class LlmSampleParamK(
    var doSample: Boolean = false,
    var logRenorm: Boolean = false,
    var temperature: Float = 0.0f,
    var topK: Int = -1,
    var topP: Float = 0.0f,
    var repeatPenalty: Float = 0.0f,
    var encRepeatPenalty: Float = 0.0f,
    var useSpecifiedParam: Boolean = false
) : Parcelable {
    /**
     * Each boolean arrives as one byte, and any nonzero value reads as true; reordering the reads
     * here without changing writeToParcel would shift every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (doSample) 1.toByte() else 0.toByte())
        parcel.writeByte(if (logRenorm) 1.toByte() else 0.toByte())
        parcel.writeFloat(temperature)
        // topK is the only Int among the Floats, so the reader must call readInt at this same
        // position.
        parcel.writeInt(topK)
        parcel.writeFloat(topP)
        parcel.writeFloat(repeatPenalty)
        parcel.writeFloat(encRepeatPenalty)
        parcel.writeByte(if (useSpecifiedParam) 1.toByte() else 0.toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LlmSampleParamK> {
        override fun createFromParcel(parcel: Parcel): LlmSampleParamK {
            return LlmSampleParamK(parcel)
        }

        override fun newArray(size: Int): Array<LlmSampleParamK?> {
            return arrayOfNulls(size)
        }
    }
}
