package com.ixlevan.makasarradios;

/** A station's list of items. (Skeleton: being written.) */
public class Playlist {
    public String id;
}
