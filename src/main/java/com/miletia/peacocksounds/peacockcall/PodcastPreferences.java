package com.miletia.peacocksounds.peacockcall;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's player settings. */
final class PodcastPreferences
{
    private static final String PREFS = "com.miletia.peacocksounds.peacockcall.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PlayerType";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none or an unknown one is stored. */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
