package com.ixlevan.makasarradios;

import android.content.Context;

/** The stored player preferences. */
public class PodcastPreferences {

    static final String PREFS_NAME = "PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "PlayerType";

    /** The stored player type, or a live stream when none (or an unknown one) is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // An unknown name counts as none.
            }
        }
        return PlayerType.STREAM;
    }
}
