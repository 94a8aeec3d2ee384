/*
 * Holds one bookmark's columns as public fields with defaults and moves them through a Parcel. The
 * Parcel constructor must read exactly the fields writeToParcel writes, in the same order, because
 * a Parcel carries no field names. Enums travel as ordinals and a missing date or enum as -1.
 * accountId and libraryId are not written, so a copy rebuilt from a Parcel has their defaults,
 * null and -1.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.Date;

// A row of view_bookmark. Parcelable because the EPUB reader hands one on in an Intent.
public class BookmarkNugget implements Parcelable {
    public Integer bookmarkId = -1;
    public Integer mediaId = -1;
    public Integer partId = -1;
    public Integer partNumber = 0;
    // Milliseconds for audio and video; for an eBook the fraction of the spine item read.
    public float position = 0;
    public String name = "";
    public BookmarkType type = BookmarkType.User;
    public Date createdDate = null;
    public String oneId = null;
    public boolean isSynced = false;
    public boolean isDeleted = false;
    public boolean version = false;
    public String odmId = "";
    public String title = "";
    public String partName = "";
    public ContentType contentType = null;
    public ContentFormat contentFormat = null;
    // Not stored: the account and library (source) of the title, carried by the reader's
    // requests for a place in a book.
    public String accountId = null;
    public Integer libraryId = -1;

    public BookmarkNugget() {
    }

    /**
     * Reads in writeToParcel's order. readInt's result is boxed into the Integer fields.
     */
    protected BookmarkNugget(Parcel in) {
        bookmarkId = in.readInt();
        mediaId = in.readInt();
        partId = in.readInt();
        partNumber = in.readInt();
        position = in.readFloat();
        name = in.readString();
        // The ordinal is looked up in values(), so one out of range throws
        // ArrayIndexOutOfBoundsException.
        type = BookmarkType.values()[in.readInt()];
        long created = in.readLong();
        // -1 marks no date, matching what writeToParcel writes for null.
        createdDate = created < 0 ? null : new Date(created);
        oneId = in.readString();
        isSynced = in.readInt() == 1;
        isDeleted = in.readInt() == 1;
        version = in.readInt() == 1;
        odmId = in.readString();
        title = in.readString();
        partName = in.readString();
        int contentTypeIndex = in.readInt();
        contentType = contentTypeIndex < 0 ? null : ContentType.values()[contentTypeIndex];
        int contentFormatIndex = in.readInt();
        contentFormat = contentFormatIndex < 0 ? null : ContentFormat.values()[contentFormatIndex];
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeInt unboxes the Integer fields, so a null id or part number throws
        // NullPointerException here.
        out.writeInt(bookmarkId);
        out.writeInt(mediaId);
        out.writeInt(partId);
        out.writeInt(partNumber);
        out.writeFloat(position);
        out.writeString(name);
        out.writeInt(type.ordinal());
        // A null date is written as -1, and the reader turns a negative value back into null.
        out.writeLong(createdDate == null ? -1 : createdDate.getTime());
        out.writeString(oneId);
        out.writeInt(isSynced ? 1 : 0);
        out.writeInt(isDeleted ? 1 : 0);
        out.writeInt(version ? 1 : 0);
        out.writeString(odmId);
        out.writeString(title);
        out.writeString(partName);
        // A null enum goes out as -1, which no ordinal can take because ordinals start at 0.
        out.writeInt(contentType == null ? -1 : contentType.ordinal());
        out.writeInt(contentFormat == null ? -1 : contentFormat.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the static field that Android looks up to rebuild a BookmarkNugget from a Parcel,
     * for example one taken out of an Intent.
     */
    public static final Parcelable.Creator<BookmarkNugget> CREATOR = new Parcelable.Creator<BookmarkNugget>() {
        @Override
        public BookmarkNugget createFromParcel(Parcel in) {
            return new BookmarkNugget(in);
        }

        @Override
        public BookmarkNugget[] newArray(int size) {
            return new BookmarkNugget[size];
        }
    };
}
