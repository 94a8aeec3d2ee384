package com.brivavan.mobile.android.mediaconsole.thunder.framework;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * The catalogue models are parcelled as the same JSON that the catalogue API sends, so that each
 * model carries its nested parts without writing them field by field.
 */
public abstract class JsonParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson writes every non-transient field of the runtime class, so subclasses need no
        // writeToParcel of their own.
        dest.writeString(new Gson().toJson(this));
    }

    static final class JsonCreator<T> implements Parcelable.Creator<T> {

        private final Class<T> type;

        JsonCreator(Class<T> type) {
            this.type = type;
        }

        @Override
        public T createFromParcel(Parcel in) {
            // The string is read back into the type given to the creator, so each subclass needs a
            // CREATOR naming itself.
            return new Gson().fromJson(in.readString(), type);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T[] newArray(int size) {
            // Array.newInstance builds an array of the real component type, so the unchecked cast
            // holds.
            return (T[]) Array.newInstance(type, size);
        }
    }
}
