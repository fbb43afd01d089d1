/*
 * Parcelable holder of a product's title, image and description, read only through getters.
 * writeToParcel and the Parcel constructor, reached through CREATOR, must handle the three strings
 * in the same order, because a Parcel is read back by position.
 */
package com.tortetia.salon.skoda.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Product implements Parcelable {

    private String title;
    private String image;
    private String description;

    /**
     * Reads the fields in the order writeToParcel wrote them, so a new field has to go at the same
     * position in both methods.
     */
    public Product(Parcel in) {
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
        dest.writeString(this.title);
        dest.writeString(this.image);
        dest.writeString(this.description);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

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
