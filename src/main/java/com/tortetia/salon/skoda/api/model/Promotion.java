/*
 * Parcelable holder of one promotion: its id, title, image and description. CREATOR rebuilds it
 * through the Parcel constructor, which must read the four values in the order writeToParcel
 * writes them.
 */
package com.tortetia.salon.skoda.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Promotion implements Parcelable {

    private Long idPromotion;
    private String title;
    private String image;
    private String description;

    public Promotion(Parcel in) {
        // readValue paired with writeValue tags the value with its type, so a null id survives the
        // round trip, which a primitive long could not do.
        this.idPromotion = (Long) in.readValue(Long.class.getClassLoader());
        this.title = in.readString();
        this.image = in.readString();
        this.description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeValue(this.idPromotion);
        dest.writeString(this.title);
        dest.writeString(this.image);
        dest.writeString(this.description);
    }

    /**
     * Android finds this static field by its name to unparcel the class, also when the object sits
     * inside a list or a Bundle.
     */
    public static final Creator<Promotion> CREATOR = new Creator<Promotion>() {
        @Override
        public Promotion createFromParcel(Parcel in) {
            return new Promotion(in);
        }

        @Override
        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };

    public Long getIdPromotion() {
        return idPromotion;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }
}
