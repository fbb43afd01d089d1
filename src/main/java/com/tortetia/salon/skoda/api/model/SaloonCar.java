/*
 * Parcelable model of a car: its id, name, description, thumbnail, price text, otomoto_url,
 * gallery strings and a list of Price entries. writeToParcel writes the eight fields in one fixed
 * order and the Parcel constructor reads them back in that order, so both must change together.
 * The prices travel through Price.CREATOR, so Price has to be Parcelable as well.
 */
package com.tortetia.salon.skoda.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SaloonCar implements Parcelable {

    private Long idCar;
    private String name;
    private String description;
    private String thumbnail;
    private String price;
    private String otomoto_url;
    /**
     * An ArrayList at runtime (Gson and the Parcel both build one); the gallery fragment casts it.
     */
    private List<String> gallery;
    private List<Price> prices;

    public SaloonCar(Parcel in) {
        this.idCar = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        this.description = in.readString();
        this.thumbnail = in.readString();
        this.price = in.readString();
        this.otomoto_url = in.readString();
        // createStringArrayList gives back null when a null list was written, and otherwise a new
        // ArrayList of the strings.
        this.gallery = in.createStringArrayList();
        // The typed-list pair writes each Price with its own writeToParcel and rebuilds it with
        // its CREATOR; a null list comes back as null.
        this.prices = in.createTypedArrayList(Price.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeValue(this.idCar);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.thumbnail);
        dest.writeString(this.price);
        dest.writeString(this.otomoto_url);
        dest.writeStringList(this.gallery);
        dest.writeTypedList(this.prices);
    }

    public static final Creator<SaloonCar> CREATOR = new Creator<SaloonCar>() {
        @Override
        public SaloonCar createFromParcel(Parcel in) {
            return new SaloonCar(in);
        }

        @Override
        public SaloonCar[] newArray(int size) {
            return new SaloonCar[size];
        }
    };

    public Long getIdCar() {
        return idCar;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getPrice() {
        return price;
    }

    public String getOtomoto_url() {
        return otomoto_url;
    }

    public List<String> getGallery() {
        return gallery;
    }

    public List<Price> getPrices() {
        return prices;
    }
}
