/*
 * Stand-in for the Epona IPC response com.oplus.epona.Response, which no registry serves: a result
 * code, a message and the result bundle, parcelable so it can cross a binder. Code 1 is success.
 */
package com.oplus.epona;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class Response implements Parcelable {
    public static final int CODE_SUCCESS = 1;
    public static final int CODE_ERROR = -1;

    private final int code;
    private final String message;
    private final Bundle bundle;

    public Response(int code, String message, Bundle bundle) {
        this.code = code;
        this.message = message;
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public static Response errorResponse(String message) {
        return new Response(CODE_ERROR, message, null);
    }

    public static Response defaultErrorResponse() {
        return errorResponse("Something wrong happened");
    }

    public boolean isSuccessful() {
        return code == CODE_SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeBundle(bundle);
    }

    public static final Creator<Response> CREATOR = new Creator<Response>() {
        @Override
        public Response createFromParcel(Parcel source) {
            return new Response(source.readInt(), source.readString(), source.readBundle(Response.class.getClassLoader()));
        }

        @Override
        public Response[] newArray(int size) {
            return new Response[size];
        }
    };

    @Override
    public String toString() {
        return "Response{code=" + code + ", message=" + message + ", bundle=" + bundle + "}";
    }
}
