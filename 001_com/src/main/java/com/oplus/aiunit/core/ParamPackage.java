/*
 * Holds a request's keyed parameters in insertion order and carries them across binder calls as a
 * Parcelable. Each entry is parcelled with a type tag: callbacks of the listed interfaces travel
 * with their descriptor and are rebuilt as those interfaces on the far side, other binders travel
 * bare, and everything else goes through Parcel.writeValue. Every method that touches the map
 * locks the package. readFromParcel replaces the whole content, which is how IService's proxy
 * hands a package changed by the service back to the caller.
 */
package com.oplus.aiunit.core;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.aiunit.core.callback.IAIMessenger;
import com.oplus.aiunit.core.callback.IInferenceCallback;
import com.oplus.aiunit.core.callback.IProcessCallback;
import com.oplus.aiunit.core.callback.IUnitStatusListener;
import com.oplus.aiunit.core.data.IBitmap;
import com.oplus.aiunit.toolkits.IAICallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keyed parameters of one request ("package::unit_name", "package::error_code" ...). Values are
 * strings, numbers, booleans, Parcelables or binder callbacks; they all cross processes.
 */
public class ParamPackage implements Parcelable {
    private static final String KEY_DETECTOR_EXTRAS = "package::detector_extras";

    /**
     * Tags written before each payload. 0 marks a value written with writeValue, 1 a listed
     * callback followed by its descriptor, and 2 a bare binder. readFromParcel reads any unknown
     * tag as a value.
     */
    private static final int TYPE_VALUE = 0;
    private static final int TYPE_CALLBACK = 1;
    private static final int TYPE_BINDER = 2;

    /**
     * Insertion order fixes the parcel order and the toString order; setting an existing key again
     * keeps its original place.
     */
    private final Map<String, Object> paramMap = new LinkedHashMap<>();

    public ParamPackage() {
    }

    protected ParamPackage(Parcel in) {
        readFromParcel(in);
    }

    public synchronized void setParam(String key, Object value) {
        paramMap.put(key, value);
    }

    public void setParamStr(String key, String value) {
        setParam(key, value);
    }

    public synchronized void removeParamStr(String key) {
        paramMap.remove(key);
    }

    /**
     * The value as text, or null when the key is not set.
     */
    public synchronized String getParamStr(String key) {
        Object value = paramMap.get(key);
        // Any type becomes text through String.valueOf, so 7 gives "7" and true gives "true".
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The value as a number, 0 when the key is not set. Text is parsed, so a value that is no
     * number throws NumberFormatException.
     */
    public synchronized int getParamInt(String key) {
        Object value = paramMap.get(key);
        // Numbers are narrowed with intValue, so 3.9 gives 3. A Boolean gives 1 or 0. A String
        // such as " 42 " is trimmed and gives 42. Any other type gives 0, the same as a missing
        // key.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            return Integer.parseInt(((String) value).trim());
        }
        return 0;
    }

    /**
     * The binder callback set under the key, as its interface, or null.
     */
    public synchronized IInterface getParamCallback(String key) {
        Object value = paramMap.get(key);
        return value instanceof IInterface ? (IInterface) value : null;
    }

    /**
     * A missing key or a value of another type gives null, never a ClassCastException.
     */
    public synchronized <T> T getParamParcelable(String key, Class<T> clazz) {
        Object value = paramMap.get(key);
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    public Bundle getDetectorExtras() {
        return getParamParcelable(KEY_DETECTOR_EXTRAS, Bundle.class);
    }

    public synchronized Map<String, Object> getParamMap() {
        return paramMap;
    }

    /**
     * Sets the params of {@code other} here: all of them when {@code replace}, else only those
     * whose keys are not set here yet.
     */
    void putAll(ParamPackage other, boolean replace) {
        // other's map is copied under its own lock and then written under this one, so the two
        // locks are never held together. Two threads merging a and b into each other therefore
        // cannot deadlock.
        if (other == null || other == this) {
            return;
        }
        Map<String, Object> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.paramMap);
        }
        synchronized (this) {
            for (Map.Entry<String, Object> entry : copy.entrySet()) {
                // Example: this holds {a:1} and other holds {a:2, b:3}. With replace false the
                // result is {a:1, b:3}; with replace true it is {a:2, b:3}.
                if (replace || !paramMap.containsKey(entry.getKey())) {
                    paramMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void clear() {
        paramMap.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The layout is the entry count, then for each entry the key, the tag and the payload;
        // readFromParcel reads them back in this order.
        dest.writeInt(paramMap.size());
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            dest.writeString(entry.getKey());
            Object value = entry.getValue();
            // The first match in descriptorOf decides the descriptor. Any other IInterface takes
            // the bare-binder branch and comes back as the IBinder from readStrongBinder, not
            // wrapped as its interface.
            String descriptor = value instanceof IInterface ? descriptorOf((IInterface) value) : null;
            if (descriptor != null) {
                dest.writeInt(TYPE_CALLBACK);
                dest.writeString(descriptor);
                dest.writeStrongBinder(((IInterface) value).asBinder());
            } else if (value instanceof IInterface) {
                dest.writeInt(TYPE_BINDER);
                dest.writeStrongBinder(((IInterface) value).asBinder());
            } else if (value instanceof IBinder) {
                dest.writeInt(TYPE_BINDER);
                dest.writeStrongBinder((IBinder) value);
            } else {
                dest.writeInt(TYPE_VALUE);
                dest.writeValue(value);
            }
        }
    }

    public synchronized void readFromParcel(Parcel in) {
        // Clearing first makes the parcel the whole content: keys set locally but absent from the
        // parcel are lost.
        paramMap.clear();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            int type = in.readInt();
            if (type == TYPE_CALLBACK) {
                String descriptor = in.readString();
                paramMap.put(key, asCallback(descriptor, in.readStrongBinder()));
            } else if (type == TYPE_BINDER) {
                paramMap.put(key, in.readStrongBinder());
            } else {
                paramMap.put(key, in.readValue(ParamPackage.class.getClassLoader()));
            }
        }
    }

    private static String descriptorOf(IInterface callback) {
        if (callback instanceof IUnitStatusListener) {
            return IUnitStatusListener.DESCRIPTOR;
        } else if (callback instanceof IInferenceCallback) {
            return IInferenceCallback.DESCRIPTOR;
        } else if (callback instanceof IProcessCallback) {
            return IProcessCallback.DESCRIPTOR;
        } else if (callback instanceof IAIMessenger) {
            return IAIMessenger.DESCRIPTOR;
        } else if (callback instanceof IBitmap) {
            return IBitmap.DESCRIPTOR;
        } else if (callback instanceof IAICallback) {
            return IAICallback.DESCRIPTOR;
        } else if (callback instanceof IUnit) {
            return IUnit.DESCRIPTOR;
        }
        return null;
    }

    /**
     * A null binder or descriptor, or an unknown descriptor, gives back the raw binder. A listed
     * descriptor is wrapped by that interface's Stub.asInterface.
     */
    private static Object asCallback(String descriptor, IBinder binder) {
        if (binder == null || descriptor == null) {
            return binder;
        }
        switch (descriptor) {
            case IUnitStatusListener.DESCRIPTOR:
                return IUnitStatusListener.Stub.asInterface(binder);
            case IInferenceCallback.DESCRIPTOR:
                return IInferenceCallback.Stub.asInterface(binder);
            case IProcessCallback.DESCRIPTOR:
                return IProcessCallback.Stub.asInterface(binder);
            case IAIMessenger.DESCRIPTOR:
                return IAIMessenger.Stub.asInterface(binder);
            case IBitmap.DESCRIPTOR:
                return IBitmap.Stub.asInterface(binder);
            case IAICallback.DESCRIPTOR:
                return IAICallback.Stub.asInterface(binder);
            case IUnit.DESCRIPTOR:
                return IUnit.Stub.asInterface(binder);
            default:
                return binder;
        }
    }

    @Override
    public synchronized String toString() {
        // Only the keys are listed, never the values.
        return "ParamPackage" + paramMap.keySet();
    }

    public static final Creator<ParamPackage> CREATOR = new Creator<ParamPackage>() {
        @Override
        public ParamPackage createFromParcel(Parcel in) {
            return new ParamPackage(in);
        }

        @Override
        public ParamPackage[] newArray(int size) {
            return new ParamPackage[size];
        }
    };
}
