/*
 * Holds one kind of car-history entry, made of an int id and a name, and can travel in Android
 * Parcels. equals and hashCode depend only on the id. As a result, lists and sets treat two types
 * with equal ids as the same, whatever their names.
 */
package com.tortetia.salon.skoda.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryType implements Parcelable {

    private int idCarHistoryType;
    private String name;

    public HistoryType(int idCarHistoryType, String name) {
        this.idCarHistoryType = idCarHistoryType;
        this.name = name;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, int then string. Changing one order
     * without the other would swap the values.
     */
    public HistoryType(Parcel in) {
        this.idCarHistoryType = in.readInt();
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(this.idCarHistoryType);
        dest.writeString(this.name);
    }

    public static final Creator<HistoryType> CREATOR = new Creator<HistoryType>() {
        @Override
        public HistoryType createFromParcel(Parcel in) {
            return new HistoryType(in);
        }

        @Override
        public HistoryType[] newArray(int size) {
            return new HistoryType[size];
        }
    };

    public int getIdCarHistoryType() {
        return idCarHistoryType;
    }

    public void setIdCarHistoryType(int idCarHistoryType) {
        this.idCarHistoryType = idCarHistoryType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Names are ignored, so (3, "A") equals (3, "B"). hashCode returns the id, so equal objects
     * always hash alike.
     */
    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;

        if (object != null && object instanceof HistoryType) {
            isEqual = this.idCarHistoryType == ((HistoryType) object).idCarHistoryType;
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        return idCarHistoryType;
    }
}
