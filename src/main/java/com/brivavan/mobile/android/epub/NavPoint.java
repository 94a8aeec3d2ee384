package com.brivavan.mobile.android.epub;

import android.os.Parcel;
import android.os.Parcelable;

// An entry of a book's table of contents. The reader passes it in intents to open a book there.
public class NavPoint implements Parcelable {
    public String id;
    public String title;
    // Full path inside the zip, with the "#anchor" it points at, if any.
    public String src;
    // 0 for a top-level entry, 1 for an entry under it...
    public int depth;

    public NavPoint() {
    }

    /**
     * Must read the fields in the same order writeToParcel writes them.
     */
    protected NavPoint(Parcel in) {
        id = in.readString();
        title = in.readString();
        src = in.readString();
        depth = in.readInt();
    }

    // The part of src after '#', or null.
    public String getAnchor() {
        // "OEBPS/ch1.xhtml#s2" gives "s2"; a src ending in "#" gives an empty anchor.
        int hash = src == null ? -1 : src.indexOf('#');
        return hash < 0 ? null : src.substring(hash + 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(src);
        dest.writeInt(depth);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NavPoint> CREATOR = new Creator<NavPoint>() {
        @Override
        public NavPoint createFromParcel(Parcel in) {
            return new NavPoint(in);
        }

        @Override
        public NavPoint[] newArray(int size) {
            return new NavPoint[size];
        }
    };
}
