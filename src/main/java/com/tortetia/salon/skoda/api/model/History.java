/*
 * One service-history entry of a car: its ids, title, extra text, history types, attachments and
 * creation time. It travels between screens as a Parcelable and nests HistoryType and Attachment
 * through their own CREATORs.
 */
package com.tortetia.salon.skoda.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class History implements Parcelable {

    private Long idCarHistory;
    private Long idUser;
    private String title;
    private String additional;
    /**
     * An ArrayList at runtime (Gson and the Parcel both build one); the edit screen casts it.
     */
    private List<HistoryType> historyTypesArray;
    private List<Attachment> attachments;
    /**
     * "yyyy-MM-dd HH:mm:ss"; callers take the first ten characters.
     */
    private String created_at;

    public History(Parcel in) {
        // Both ids use readValue to match writeValue, so a missing id comes back as null rather
        // than 0.
        this.idCarHistory = (Long) in.readValue(Long.class.getClassLoader());
        this.idUser = (Long) in.readValue(Long.class.getClassLoader());
        this.title = in.readString();
        this.additional = in.readString();
        // createTypedArrayList builds each element with the given CREATOR; a list written as null
        // reads back as null.
        this.historyTypesArray = in.createTypedArrayList(HistoryType.CREATOR);
        this.attachments = in.createTypedArrayList(Attachment.CREATOR);
        this.created_at = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The seven fields are written in the same order that the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeValue(this.idCarHistory);
        dest.writeValue(this.idUser);
        dest.writeString(this.title);
        dest.writeString(this.additional);
        dest.writeTypedList(this.historyTypesArray);
        dest.writeTypedList(this.attachments);
        dest.writeString(this.created_at);
    }

    public static final Creator<History> CREATOR = new Creator<History>() {
        @Override
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };

    public Long getIdCarHistory() {
        return idCarHistory;
    }

    public Long getIdUser() {
        return idUser;
    }

    public String getTitle() {
        return title;
    }

    public String getAdditional() {
        return additional;
    }

    public List<HistoryType> getHistoryTypesArray() {
        return historyTypesArray;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public String getCreated_at() {
        return created_at;
    }
}
