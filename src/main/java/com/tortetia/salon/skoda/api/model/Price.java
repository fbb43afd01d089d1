/*
 * Filename and source of a price-list file, passed between screens as a Parcelable with read-only
 * getters.
 */
package com.tortetia.salon.skoda.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Price implements Parcelable {

    private String filename;
    private String src;

    /**
     * Reads filename and then src, the order that writeToParcel uses.
     */
    public Price(Parcel in) {
        this.filename = in.readString();
        this.src = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(this.filename);
        dest.writeString(this.src);
    }

    public static final Creator<Price> CREATOR = new Creator<Price>() {
        @Override
        public Price createFromParcel(Parcel in) {
            return new Price(in);
        }

        @Override
        public Price[] newArray(int size) {
            return new Price[size];
        }
    };

    public String getFilename() {
        return filename;
    }

    public String getSrc() {
        return src;
    }
}
