/*
 * A user's car with its id, name, year, engine, VIN and two date strings, passed between screens
 * as a Parcelable. Equality rests on idUserCar alone: equals and hashCode ignore every other
 * field, so edited copies of one car still compare equal.
 */
package com.tortetia.salon.skoda.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Car implements Parcelable {

    private Long idUserCar;
    private String name;
    private String year;
    private String engine;
    private String VIN;
    private String ocDate;
    private String inspectionDate;

    public Car(Long idUserCar, String name, String year, String engine, String VIN, String ocDate,
               String inspectionDate) {
        this.idUserCar = idUserCar;
        this.name = name;
        this.year = year;
        this.engine = engine;
        this.VIN = VIN;
        this.ocDate = ocDate;
        this.inspectionDate = inspectionDate;
    }

    public Car(Parcel in) {
        // The id is a nullable Long, so it goes through writeValue and readValue, which write a
        // type tag and keep null; the readString fields also keep null.
        this.idUserCar = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        this.year = in.readString();
        this.engine = in.readString();
        this.VIN = in.readString();
        this.ocDate = in.readString();
        this.inspectionDate = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeValue(this.idUserCar);
        dest.writeString(this.name);
        dest.writeString(this.year);
        dest.writeString(this.engine);
        dest.writeString(this.VIN);
        dest.writeString(this.ocDate);
        dest.writeString(this.inspectionDate);
    }

    public static final Creator<Car> CREATOR = new Creator<Car>() {
        @Override
        public Car createFromParcel(Parcel in) {
            return new Car(in);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };

    public Long getIdUserCar() {
        return idUserCar;
    }

    /**
     * Changing the id changes the results of equals and hashCode, so a car should not be given a
     * new id while it is in a HashSet or HashMap.
     */
    public void setIdUserCar(Long idUserCar) {
        this.idUserCar = idUserCar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getVIN() {
        return VIN;
    }

    public void setVIN(String VIN) {
        this.VIN = VIN;
    }

    public String getOcDate() {
        return ocDate;
    }

    public void setOcDate(String ocDate) {
        this.ocDate = ocDate;
    }

    public String getInspectionDate() {
        return inspectionDate;
    }

    public void setInspectionDate(String inspectionDate) {
        this.inspectionDate = inspectionDate;
    }

    /**
     * Equal by id, so a copy read back from the cache matches the car in a list.
     */
    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;

        // Two different objects are equal only when this id is non-null and equals theirs. For
        // example, two cars with id 5 match whatever their names, while two cars with null ids
        // match only when they are the same object.
        if (object != null && object instanceof Car) {
            isEqual = this == object
                    || (this.idUserCar != null && this.idUserCar.equals(((Car) object).idUserCar));
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0. Equal cars always share an id and so share a hash, which
        // hash-based collections require.
        return idUserCar != null ? idUserCar.hashCode() : 0;
    }
}
