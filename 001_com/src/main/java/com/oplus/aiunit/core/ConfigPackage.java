/*
 * Parcels nothing but its ParamPackage: writeToParcel writes it and the Parcel constructor reads
 * it back, so a field added to one side must be added to the other in the same order.
 */
package com.oplus.aiunit.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The configuration a client attaches to a unit: its params, which every later frame of that
 * client gets (see {@link FramePackage#attachConfigPackage(ConfigPackage)}).
 */
public class ConfigPackage implements Parcelable {
    /**
     * Final and created in each constructor, so getParamPackage never returns null and callers
     * change the params in place.
     */
    private final ParamPackage paramPackage;

    public ConfigPackage() {
        paramPackage = new ParamPackage();
    }

    protected ConfigPackage(Parcel in) {
        paramPackage = new ParamPackage(in);
    }

    public ParamPackage getParamPackage() {
        return paramPackage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        paramPackage.writeToParcel(dest, flags);
    }

    public static final Creator<ConfigPackage> CREATOR = new Creator<ConfigPackage>() {
        @Override
        public ConfigPackage createFromParcel(Parcel in) {
            return new ConfigPackage(in);
        }

        @Override
        public ConfigPackage[] newArray(int size) {
            return new ConfigPackage[size];
        }
    };
}
