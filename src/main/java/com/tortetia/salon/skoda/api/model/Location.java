/*
 * A dealer location with an id, name, description, coordinates as strings, phone numbers for
 * several purposes, an email and an fb value. It is carried between screens as a Parcelable; the
 * short constructor fills only the id, name and description and leaves the rest null.
 */
package com.tortetia.salon.skoda.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Location implements Parcelable {

    /**
     * Primitive, so the == comparisons with Long ids compare values.
     */
    private long idLocation;
    private String name;
    private String description;
    private String latitude;
    private String longitude;
    private String phone;
    private String salonPhone;
    private String servicePhone;
    private String repurchasePhone;
    private String assistancePhone;
    private String email;
    private String fb;

    /**
     * The Long argument is unboxed into the primitive field, so passing null throws a
     * NullPointerException.
     */
    public Location(Long idLocation, String name, String description) {
        this.idLocation = idLocation;
        this.name = name;
        this.description = description;
    }

    public Location(Parcel in) {
        // writeLong and readLong suit the primitive id, which can never be null; the eleven
        // strings follow in the order of writeToParcel.
        this.idLocation = in.readLong();
        this.name = in.readString();
        this.description = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.phone = in.readString();
        this.salonPhone = in.readString();
        this.servicePhone = in.readString();
        this.repurchasePhone = in.readString();
        this.assistancePhone = in.readString();
        this.email = in.readString();
        this.fb = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // There are twelve fields in all, and a new field must be added at the same place in the
        // Parcel constructor.
        dest.writeLong(this.idLocation);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeString(this.phone);
        dest.writeString(this.salonPhone);
        dest.writeString(this.servicePhone);
        dest.writeString(this.repurchasePhone);
        dest.writeString(this.assistancePhone);
        dest.writeString(this.email);
        dest.writeString(this.fb);
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Returns a primitive, so comparing it with a Long id unboxes that Long, which must then be
     * non-null.
     */
    public long getIdLocation() {
        return idLocation;
    }

    public String getDescription() {
        return description;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPhone() {
        return phone;
    }

    public String getSalonPhone() {
        return salonPhone;
    }

    public String getServicePhone() {
        return servicePhone;
    }

    public String getRepurchasePhone() {
        return repurchasePhone;
    }

    public String getAssistancePhone() {
        return assistancePhone;
    }

    public String getEmail() {
        return email;
    }

    public String getFb() {
        return fb;
    }
}
