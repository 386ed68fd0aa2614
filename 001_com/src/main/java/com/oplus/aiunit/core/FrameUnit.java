package com.oplus.aiunit.core;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.oplus.aiunit.core.data.IBitmap;

/**
 * One frame of a request: either a bitmap the client serves through an {@link IBitmap} binder,
 * or raw image bytes with their size and format.
 */
public class FrameUnit implements Parcelable {
    private IBinder bitmap;
    private byte[] data;
    private int width;
    private int height;
    private int imageFormat;
    /**
     * The bitmap fetched from the binder, kept so that it is fetched once.
     */
    private Bitmap binderBitmap;

    public FrameUnit() {
    }

    protected FrameUnit(Parcel in) {
        bitmap = in.readStrongBinder();
        data = in.createByteArray();
        width = in.readInt();
        height = in.readInt();
        imageFormat = in.readInt();
    }

    public IBinder getBitmap() {
        return bitmap;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getImageFormat() {
        return imageFormat;
    }

    /**
     * The bitmap behind the binder, or null without one.
     */
    public synchronized Bitmap getBinderBitmap() throws RemoteException {
        if (binderBitmap == null && bitmap != null) {
            binderBitmap = IBitmap.Stub.asInterface(bitmap).getBitmap();
        }
        return binderBitmap;
    }

    /**
     * Drops the frame's image data; with {@code recycle} a fetched bitmap is recycled too.
     */
    public synchronized void clear(boolean recycle) {
        if (recycle && binderBitmap != null && !binderBitmap.isRecycled()) {
            binderBitmap.recycle();
        }
        binderBitmap = null;
        bitmap = null;
        data = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(bitmap);
        dest.writeByteArray(data);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(imageFormat);
    }

    public static final Creator<FrameUnit> CREATOR = new Creator<FrameUnit>() {
        @Override
        public FrameUnit createFromParcel(Parcel in) {
            return new FrameUnit(in);
        }

        @Override
        public FrameUnit[] newArray(int size) {
            return new FrameUnit[size];
        }
    };
}
