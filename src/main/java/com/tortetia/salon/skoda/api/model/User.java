/*
 * Parcelable account user: the user and location ids, login, first and last name, password and
 * phone. One constructor builds it from field values, and the other restores it from a Parcel in
 * exactly the order writeToParcel uses. The two Long ids go through writeValue and readValue, so
 * null survives. There are no setters, so a change means building a new instance.
 */
package com.tortetia.salon.skoda.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    private Long idUser;
    private Long idLocation;
    private String login;
    private String firstName;
    private String lastName;
    /**
     * Passed as "" by the profile update; nothing reads it.
     */
    private String password;
    private String phone;

    /**
     * Stores the arguments as given, with no checks, so any of them may be null.
     */
    public User(Long idUser, Long idLocation, String login, String firstName, String lastName,
                String password, String phone) {
        this.idUser = idUser;
        this.idLocation = idLocation;
        this.login = login;
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.phone = phone;
    }

    public User(Parcel in) {
        this.idUser = (Long) in.readValue(Long.class.getClassLoader());
        this.idLocation = (Long) in.readValue(Long.class.getClassLoader());
        this.login = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        // The password keeps its slot between lastName and phone even though there is no getter;
        // dropping it on one side only would shift phone into the wrong field.
        this.password = in.readString();
        this.phone = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeValue(this.idUser);
        dest.writeValue(this.idLocation);
        dest.writeString(this.login);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.password);
        dest.writeString(this.phone);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public Long getIdUser() {
        return idUser;
    }

    public Long getIdLocation() {
        return idLocation;
    }

    public String getLogin() {
        return login;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }
}
