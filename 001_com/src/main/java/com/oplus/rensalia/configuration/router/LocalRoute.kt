/*
 * Describes a locally stored route for one unit, passed between processes as a Parcelable and
 * turned into a Route by transform. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them, and priority is optional on read. transform copies most fields, but
 * it replaces disabled with the model-aware result of computeDisabled and does not carry over
 * whiteModels, unitVersion, engines or preInstall.
 */
package com.oplus.rensalia.configuration.router

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class LocalRoute() : Parcelable {
    companion object CREATOR : Parcelable.Creator<LocalRoute> {
        override fun createFromParcel(parcel: Parcel): LocalRoute {
            return LocalRoute(parcel)
        }

        override fun newArray(size: Int): Array<LocalRoute?> {
            return arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel) : this() {
        unitName = parcel.readString().orEmpty()
        unitId = parcel.readInt()
        unitType = parcel.readInt()
        routeVersion = parcel.readLong()
        disabled = parcel.readBoolean()
        whiteModels = parcel.readString().orEmpty()
        unitVersion = parcel.readLong()
        engines = parcel.createTypedArrayList(Engine.CREATOR)
        preInstall = parcel.readBoolean()
        // An empty or null detect name falls back to unitName, which has to be read before this
        // line.
        detectName = parcel.readString().orEmpty().ifEmpty { unitName }
        // priority
        if (parcel.dataAvail() > 0) {
            priority = parcel.readInt()
        }
    }

    var unitName = ""
    var unitId = 0
    var unitType = 1
    var routeVersion = 0L
    var disabled = false
    var whiteModels = ""
    var unitVersion = 0L
    var engines: MutableList<Engine>? = null
    var preInstall = false
    var detectName = ""
    var priority = 1

    /**
     * A disabled route counts as enabled on any model listed in whiteModels. For example,
     * disabled=true with whiteModels "A,B" and Build.MODEL "B" gives false. Entries are matched
     * exactly, so a space after a comma stops the match.
     */
    private fun computeDisabled(): Boolean  =
        if (disabled) !whiteModels.split(",").contains(Build.MODEL) else disabled

    override fun describeContents(): Int {
        return 0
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
        parcel.writeString(detectName)
        parcel.writeInt(priority)
    }

    override fun toString(): String {
        return "LocalRoute(unitName=$unitName, unitId=$unitId, unitVersion=$unitVersion, " +
            "unitType=$unitType, detectName=$detectName, priority=$priority, routeVersion=$routeVersion, disabled=$disabled, preInstall=$preInstall)"
    }

    fun transform(): Route {
        return Route().also {
            it.unitName = unitName
            it.unitId = unitId
            it.unitType = unitType
            it.routeVersion = routeVersion
            it.disabled = computeDisabled()
            it.detectName = detectName
            it.priority = priority
        }
    }
}
