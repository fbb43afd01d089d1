/*
 * Name and server-relative path of a file attached to a history entry, passed between screens as a
 * Parcelable and exposed only through getters.
 */
package com.tortetia.salon.skoda.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Attachment implements Parcelable {

    private String name;
    /**
     * Path relative to the server's history folder.
     */
    private String src;

    /**
     * Reads the two strings in the order writeToParcel writes them; changing one order without the
     * other would swap name and src.
     */
    public Attachment(Parcel in) {
        this.name = in.readString();
        this.src = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(this.name);
        dest.writeString(this.src);
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getSrc() {
        return src;
    }
}
