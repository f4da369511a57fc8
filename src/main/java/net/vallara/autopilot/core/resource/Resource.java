/*
 * A Parcelable reference holding a value, a checksum, a type and a path. It is built either from a
 * JSON element or from a bare remote string. Both factories return null when the value is empty.
 * Path starts out empty and is set later through setPath.
 */
package net.vallara.autopilot.core.resource;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.b.o;

import net.vallara.autopilot.core.JsonUtils;

public class Resource extends net.vallara.autopilot.BaseResource implements Parcelable {
    public static final Creator<Resource> CREATOR = new Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel parcel) {
            return new Resource(parcel);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };

    /**
     * Reads value, checksum and type. "local" maps to type 2; "remote" and any other string map to
     * 1. For example, an element with value "a.png" and type "local" gives a Resource of type 2
     * with an empty path.
     */
    public static Resource fromJson(o jsonElem) {
        String value = JsonUtils.getString(jsonElem, "value");
        String checksum = JsonUtils.getString(jsonElem, "checksum");
        String typeStr = JsonUtils.getString(jsonElem, "type");
        // Unknown types are treated as remote (1); local is 2.
        int type = 1;
        switch (typeStr) {
            case "remote":
                type = 1;
                break;
            case "local":
                type = 2;
                break;
        }
        // TextUtils.isEmpty treats null like "", so a missing value yields null and callers must
        // check for it.
        if (!TextUtils.isEmpty(value)) {
            return new Resource(value, checksum, type);
        } else {
            return null;
        }
    }

    public static Resource fromRemote(String value) {
        if (!TextUtils.isEmpty(value)) {
            // A remote string has no checksum, so checksum is empty and type is 1.
            return new Resource(value, "", 1);
        } else {
            return null;
        }
    }

    private String value;
    private String checksum;

    private Resource(String value, String checksum, int type) {
        // The path starts as an empty string until setPath supplies one.
        super("", type);
        this.value = value;
        this.checksum = checksum;
    }

    private Resource(Parcel in) {
        // Reads path, then type, then value and checksum, in the order writeToParcel writes them.
        super(in.readString(), in.readInt());
        this.value = in.readString();
        this.checksum = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must match the Parcel constructor.
        parcel.writeString(path);
        parcel.writeInt(type);
        parcel.writeString(value);
        parcel.writeString(checksum);
    }

    public String getValue() {
        return value;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
