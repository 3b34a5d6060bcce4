package com.ixlevan.makasarradios;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

/** One entry of a playlist: a live stream, a recorded file or an asset, with its texts. */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.STREAM);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** The stream or file address, or for an asset its name relative to the playlist's folder. */
    public String url;
    public PlayerType type;

    public AudioItem(String url, String title, String description, PlayerType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        url = in.readString();
        String typeName = in.readString();
        type = typeName == null ? null : PlayerType.valueOf(typeName);
    }

    /** The item that stands for "no item": it is the same as no item of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or a and b are the same item. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** True when the other item has the same address, kind and texts. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title) && TextUtils.equals(artist, other.artist)
                && TextUtils.equals(album, other.album) && TextUtils.equals(year, other.year)
                && TextUtils.equals(description, other.description);
    }

    public boolean isAsset() {
        return type == PlayerType.ASSET;
    }

    /** True for a recorded file on a server, which may be downloaded into the audio cache. */
    public boolean isDownloadable() {
        return type == PlayerType.FILE;
    }

    /** True when the item has a remote address that can be shared with others. */
    public boolean hasUrl() {
        return !isAsset() && URLUtil.isNetworkUrl(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
