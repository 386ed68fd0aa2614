/*
 * Pairs a FramePackage with a UnitItemK and moves them through a Parcel as two nested parcelables,
 * FramePackage first.
 */
package com.oplus.rensalia.oapoaa.bean

import android.os.Parcel
import android.os.Parcelable
import com.oplus.aiunit.core.FramePackage

/**
 * OAA创建参数Data Class
 * @param framePackage [FramePackage] 配置参数
 * @param unitItemK [UnitItemK] 算子信息
 */
data class OaaCreateParamK(
    var framePackage: FramePackage = FramePackage(),
    val unitItemK: UnitItemK = UnitItemK()
) : Parcelable {
    /**
     * If either nested read returns null, a default-constructed instance takes its place, so
     * neither property is null after unparceling.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(FramePackage::class.java.classLoader, FramePackage::class.java) ?: FramePackage(),
        parcel.readParcelable(UnitItemK::class.java.classLoader, UnitItemK::class.java) ?: UnitItemK()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This order must match the reads in the parcel constructor.
        parcel.writeParcelable(framePackage, flags)
        parcel.writeParcelable(unitItemK, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OaaCreateParamK> {
        override fun createFromParcel(parcel: Parcel): OaaCreateParamK {
            return OaaCreateParamK(parcel)
        }

        override fun newArray(size: Int): Array<OaaCreateParamK?> {
            return arrayOfNulls(size)
        }
    }
}
