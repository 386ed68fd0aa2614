package com.oplus.aiunit.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SharedMemory;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.oplus.aiunit.core.protocol.common.ErrorCode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request and its result: the params, the frames, and large byte results handed over in
 * shared memory. The result code stands in the param "package::error_code", a text result in
 * "package::json_result".
 */
public class FramePackage implements Parcelable {
    private static final String KEY_ERROR_CODE = "package::error_code";
    private static final String KEY_JSON_RESULT = "package::json_result";

    private final ParamPackage paramPackage = new ParamPackage();
    private final List<FrameUnit> frameUnitList = new ArrayList<>();
    private final Map<String, SharedMemory> shareMemoryMap = new LinkedHashMap<>();

    public FramePackage() {
    }

    protected FramePackage(Parcel in) {
        readFromParcel(in);
    }

    public ParamPackage getParamPackage() {
        return paramPackage;
    }

    public void setParam(String key, Object value) {
        paramPackage.setParam(key, value);
    }

    public String getParamStr(String key) {
        return paramPackage.getParamStr(key);
    }

    public int getParamInt(String key) {
        return paramPackage.getParamInt(key);
    }

    /**
     * Sets every param of {@code param} on this package, replacing values under the same keys.
     */
    public void mergeParam(ParamPackage param) {
        paramPackage.putAll(param, true);
    }

    /**
     * Gives this frame the params of the client's attached config, where the frame does not set
     * them itself. False without a config.
     */
    public boolean attachConfigPackage(ConfigPackage configPackage) {
        if (configPackage == null) {
            return false;
        }
        paramPackage.putAll(configPackage.getParamPackage(), false);
        return true;
    }

    public void setJsonResultParam(String jsonResult) {
        paramPackage.setParam(KEY_JSON_RESULT, jsonResult);
    }

    public void setErrorCode(ErrorCode errorCode) {
        paramPackage.setParam(KEY_ERROR_CODE, errorCode.value());
    }

    /**
     * The result code: {@link ErrorCode#UNKNOWN} while none is set, kErrorProcessFail for a set
     * code that no constant has.
     */
    public ErrorCode getErrorCode() {
        if (paramPackage.getParamStr(KEY_ERROR_CODE) == null) {
            return ErrorCode.UNKNOWN;
        }
        ErrorCode errorCode = ErrorCode.valueOf(paramPackage.getParamInt(KEY_ERROR_CODE));
        return errorCode == ErrorCode.UNKNOWN ? ErrorCode.kErrorProcessFail : errorCode;
    }

    public int getIntErrorCode() {
        return paramPackage.getParamInt(KEY_ERROR_CODE);
    }

    public synchronized List<FrameUnit> getFrameUnitList() {
        return frameUnitList;
    }

    public synchronized FrameUnit getFrameUnit(int index) {
        return index >= 0 && index < frameUnitList.size() ? frameUnitList.get(index) : null;
    }

    /**
     * Puts {@code bytes} into read-only shared memory under {@code key}, for the client to map.
     */
    public void addShareMemory(String key, byte[] bytes) throws ErrnoException {
        SharedMemory memory = SharedMemory.create(key, bytes.length);
        ByteBuffer buffer = memory.mapReadWrite();
        try {
            buffer.put(bytes);
        } finally {
            SharedMemory.unmap(buffer);
        }
        memory.setProtect(OsConstants.PROT_READ);
        SharedMemory old;
        synchronized (this) {
            old = shareMemoryMap.put(key, memory);
        }
        if (old != null) {
            old.close();
        }
    }

    /**
     * Makes this package a copy of {@code other}: its params, frames and shared memory.
     */
    public void deepCopy(FramePackage other) {
        if (other == null || other == this) {
            return;
        }
        paramPackage.clear();
        paramPackage.putAll(other.paramPackage, true);
        List<FrameUnit> units;
        Map<String, SharedMemory> memories;
        synchronized (other) {
            units = new ArrayList<>(other.frameUnitList);
            memories = new LinkedHashMap<>(other.shareMemoryMap);
        }
        synchronized (this) {
            frameUnitList.clear();
            frameUnitList.addAll(units);
            shareMemoryMap.clear();
            shareMemoryMap.putAll(memories);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        paramPackage.writeToParcel(dest, flags);
        dest.writeTypedList(frameUnitList);
        dest.writeInt(shareMemoryMap.size());
        for (Map.Entry<String, SharedMemory> entry : shareMemoryMap.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    public synchronized void readFromParcel(Parcel in) {
        paramPackage.readFromParcel(in);
        frameUnitList.clear();
        in.readTypedList(frameUnitList, FrameUnit.CREATOR);
        shareMemoryMap.clear();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            shareMemoryMap.put(key, SharedMemory.CREATOR.createFromParcel(in));
        }
    }

    @Override
    public String toString() {
        return "FramePackage{" + paramPackage + ", frames=" + getFrameUnitList().size() + "}";
    }

    public static final Creator<FramePackage> CREATOR = new Creator<FramePackage>() {
        @Override
        public FramePackage createFromParcel(Parcel in) {
            return new FramePackage(in);
        }

        @Override
        public FramePackage[] newArray(int size) {
            return new FramePackage[size];
        }
    };
}
