/*
 * Route is the runtime routing entry built from LocalRoute or parsed JSON. Reads of disabled are
 * masked by AppStatusOwner.routeOptionDisabled. clone makes a new instance, while copy overwrites
 * an existing one in place, so holders of the existing reference see the new values. Fields cross
 * a Parcel in one fixed order shared by the constructor and writeToParcel.
 */
package com.oplus.rensalia.router

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.oplus.rensalia.base.AppStatusOwner

/**
 * ps: The disabled field means routing level switch
 */
@Keep
class Route() : Parcelable {

    var unitName: String = ""
    var unitId: Int = 0
    var unitType: Int = 1
    var routeVersion: Long = 0
    var globalVersionSnap: Long = 0
    /**
     * While routeOptionDisabled is true, every read returns false, but the stored value is kept
     * and returns once the option is off. The setter stores the raw value.
     */
    var disabled: Boolean = false
        get() = if (AppStatusOwner.routeOptionDisabled) false else field

    /**
     * The read order must stay in step with writeToParcel; globalVersionSnap goes last.
     */
    constructor(parcel: Parcel) : this() {
        unitName = parcel.readString() ?: ""
        unitId = parcel.readInt()
        unitType = parcel.readInt()
        routeVersion = parcel.readLong()
        disabled = parcel.readBoolean()
        globalVersionSnap = parcel.readLong()
    }

    fun clone(): Route {
        val route = Route()
        route.unitName = unitName
        route.unitId = unitId
        route.unitType = unitType
        route.routeVersion = routeVersion
        // This reads through the getter, so while routeOptionDisabled is true, a stored true
        // becomes false in the clone. The same holds for copy and writeToParcel.
        route.disabled = disabled
        route.globalVersionSnap = globalVersionSnap
        return route
    }

    /**
     * Overwrites every field of this instance from route instead of allocating a new Route.
     */
    fun copy(route: Route) {
        unitName = route.unitName
        unitId = route.unitId
        unitType = route.unitType
        routeVersion = route.routeVersion
        disabled = route.disabled
        globalVersionSnap = route.globalVersionSnap
    }

    override fun toString(): String {
        return "Route(unitName=$unitName, unitId=$unitId, unitType=$unitType," +
                " routeVersion=$routeVersion, disabled=$disabled," +
                " globalVersionSnap=$globalVersionSnap)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(unitName)
        parcel.writeInt(unitId)
        parcel.writeInt(unitType)
        parcel.writeLong(routeVersion)
        parcel.writeBoolean(disabled)
        parcel.writeLong(globalVersionSnap)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Route> {
        override fun createFromParcel(parcel: Parcel): Route {
            return Route(parcel)
        }

        override fun newArray(size: Int): Array<Route?> {
            return arrayOfNulls(size)
        }
    }
}
