/*
 * Pairs a file name and a path with a flag that tells whether the path points to the server or to
 * the device, and carries all three between screens as a Parcelable.
 */
package com.tortetia.salon.skoda.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file shown with a history entry: a server attachment (remote) or a new photo (local path).
 */
public class HistoryFile implements Parcelable {

    private String fileName;
    private String fullPath;
    private boolean remoteFile;

    /**
     * Nothing is checked here, so a null name or path is stored as given.
     */
    public HistoryFile(String fileName, String fullPath, boolean remoteFile) {
        this.fileName = fileName;
        this.fullPath = fullPath;
        this.remoteFile = remoteFile;
    }

    public HistoryFile(Parcel in) {
        this.fileName = in.readString();
        this.fullPath = in.readString();
        // The flag travels as an int: true is written as 1 and false as 0, and any non-zero value
        // reads back as true.
        this.remoteFile = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(this.fileName);
        dest.writeString(this.fullPath);
        dest.writeInt(this.remoteFile ? 1 : 0);
    }

    public static final Creator<HistoryFile> CREATOR = new Creator<HistoryFile>() {
        @Override
        public HistoryFile createFromParcel(Parcel in) {
            return new HistoryFile(in);
        }

        @Override
        public HistoryFile[] newArray(int size) {
            return new HistoryFile[size];
        }
    };

    public String getFileName() {
        return fileName;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isRemoteFile() {
        return remoteFile;
    }
}
