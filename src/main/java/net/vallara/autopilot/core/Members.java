/*
 * A Parcelable record of a name, a group and a Bundle of typed extras. The package-level put
 * methods fill the extras. Parcel writing and reading keep the field order extras, name, group.
 * toString prints only the extras.
 */
package net.vallara.autopilot.core;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import net.vallara.autopilot.core.resource.Resource;

public class Members implements Parcelable{
    public static final Creator<Members> CREATOR = new Creator<Members>() {
        @Override
        public Members createFromParcel(Parcel parcel) {
            return new Members(parcel);
        }

        @Override
        public Members[] newArray(int size) {
            return new Members[size];
        }
    };

    private final Bundle extras;
    private final String name;
    private final String group;

    public Members(String name, String group) {
        extras = new Bundle();
        // Setting Resource's loader lets Resource values stored by putResource be rebuilt when the
        // bundle is read.
        extras.setClassLoader(Resource.class.getClassLoader());
        this.name = name;
        this.group = group;
    }

    @SuppressLint("ParcelClassLoader")
    private Members(Parcel in) {
        extras = in.readBundle();
        // The bundle is read without a loader, so the loader is set here, before any value is read
        // back.
        extras.setClassLoader(Resource.class.getClassLoader());
        name = in.readString();
        group = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must stay in step with the Parcel constructor, or the fields are read back
        // shifted.
        parcel.writeBundle(extras);
        parcel.writeString(name);
        parcel.writeString(group);
    }

    /**
     * Like the other put methods, this overwrites any earlier value under the same key.
     */
    void putBoolean(String key, boolean value) {
        extras.putBoolean(key, value);
    }

    void putDouble(String key, double value) {
        extras.putDouble(key, value);
    }

    void putString(String key, String value) {
        extras.putString(key, value);
    }

    void putResource(String key, Resource value) {
        extras.putParcelable(key, value);
    }

    @Override
    public String toString() {
        return extras.toString();
    }
}
