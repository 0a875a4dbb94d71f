/*
 * Holds the four values given to the constructor, though only id and title have getters. The
 * Parcel constructor reads the fields in the order writeToParcel writes them (id, title, uri,
 * imageRes), and CREATOR uses it to rebuild items.
 */
package com.fendavel.irisco.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One "good advice" video of GoodAdvicesVideosFragment: its title, the video's address and its
 * picture. Parcelable, as it travels in fragment arguments.
 */
public class GoodAdviceItem implements Parcelable {

    private int id;
    private String title;
    private String uri;
    private int imageRes;

    /**
     * Leaves id and imageRes at 0 and title and uri null.
     */
    public GoodAdviceItem() {
    }

    public GoodAdviceItem(int id, String title, String uri, int imageRes) {
        this.id = id;
        this.title = title;
        this.uri = uri;
        this.imageRes = imageRes;
    }

    /**
     * Parcel reads are sequential, so this order must match writeToParcel exactly; reordering
     * either side mixes up the fields.
     */
    protected GoodAdviceItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        uri = in.readString();
        imageRes = in.readInt();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeInt(imageRes);
    }

    @Override
    public int describeContents() {
        // 0, as none of the fields is a file descriptor.
        return 0;
    }

    public static final Creator<GoodAdviceItem> CREATOR = new Creator<GoodAdviceItem>() {
        @Override
        public GoodAdviceItem createFromParcel(Parcel in) {
            return new GoodAdviceItem(in);
        }

        @Override
        public GoodAdviceItem[] newArray(int size) {
            return new GoodAdviceItem[size];
        }
    };
}
