/*
 * Stand-in for the Epona IPC request com.oplus.epona.Request, which no registry serves: the target
 * component, the action and the argument bundle, parcelable so it can cross a binder.
 */
package com.oplus.epona;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class Request implements Parcelable {
    private final String componentName;
    private final String actionName;
    private final Bundle bundle;

    public Request(String componentName, String actionName, Bundle bundle) {
        this.componentName = componentName;
        this.actionName = actionName;
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getActionName() {
        return actionName;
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
        dest.writeString(componentName);
        dest.writeString(actionName);
        dest.writeBundle(bundle);
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel source) {
            return new Request(source.readString(), source.readString(), source.readBundle(Request.class.getClassLoader()));
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    @Override
    public String toString() {
        return "Request{" + componentName + "#" + actionName + "}";
    }
}
