/*
 * LocalRoute holds one route entry as loaded from a local table, including its engines, preinstall
 * flag and model whitelist. transform reduces it to a Route, and computeDisabled resolves the
 * disabled flag against the device model. Parceling writes and reads the fields in one fixed
 * order, which differs from the order they are declared in.
 */
package com.oplus.rensalia.router

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * This is a class for field to be readed from
 * local files (for example, json route tables).
 *
 * ps: The disabled field means routing level switch
 */
@Keep
class LocalRoute() : Parcelable {

    var unitName: String = ""
    var unitId: Int = 0
    var unitType: Int = 1
    var routeVersion: Long = 0
    var disabled: Boolean = false
    var unitVersion: Long = 0 // Not kept by [transform]
    /**
     * A comma-separated list of model names. Each entry is compared exactly with Build.MODEL, so
     * spaces after commas stay part of the name.
     */
    var whiteModels = ""
    var engines: List<Engine>? = null
    var preInstall: Boolean = false

    /**
     * whiteModels is read before unitVersion to match writeToParcel, not the field declaration
     * order.
     */
    constructor(parcel: Parcel) : this() {
        unitName = parcel.readString() ?: ""
        unitId = parcel.readInt()
        unitType = parcel.readInt()
        routeVersion = parcel.readLong()
        // Parcel.readBoolean and writeBoolean need API level 29 or higher.
        disabled = parcel.readBoolean()
        whiteModels = parcel.readString() ?: ""
        unitVersion = parcel.readLong()
        // This yields null when a null engines list was written.
        engines = parcel.createTypedArrayList(Engine.CREATOR)
        preInstall = parcel.readBoolean()
    }

    override fun toString(): String {
        return "LocalRoute(unitName=$unitName, unitId=$unitId, unitVersion=$unitVersion," +
                " unitType=$unitType, routeVersion=$routeVersion, disabled=$disabled," +
                " preInstall=$preInstall)"
    }

    /**
     * engines, whiteModels, preInstall and unitVersion are dropped, and globalVersionSnap stays 0
     * in the new Route.
     */
    fun transform(): Route {
        return Route().also {
            it.unitName = unitName
            it.unitId = unitId
            it.unitType = unitType
            it.routeVersion = routeVersion
            it.disabled = computeDisabled()
        }
    }

    /**
     * Example: disabled=true with whiteModels="A,B" gives false on model "B" and true on model
     * "C". When disabled is false, the result is false regardless of the list.
     */
    private fun computeDisabled(): Boolean {
        if (!disabled) {
            return disabled
        }

        val whitelists = whiteModels.split(",")
        // If model in whitemodels, disabled is false (enabled)
        return !whitelists.contains(Build.MODEL)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(unitName)
        parcel.writeInt(unitId)
        parcel.writeInt(unitType)
        parcel.writeLong(routeVersion)
        parcel.writeBoolean(disabled)
        parcel.writeString(whiteModels)
        parcel.writeLong(unitVersion)
        parcel.writeTypedList(engines)
        parcel.writeBoolean(preInstall)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LocalRoute> {
        override fun createFromParcel(parcel: Parcel): LocalRoute {
            return LocalRoute(parcel)
        }

        override fun newArray(size: Int): Array<LocalRoute?> {
            return arrayOfNulls(size)
        }
    }
}
