/*
 * Reads one setting and maps it onto the PlayerType enum.
 */
package com.lordezo.almoulik;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings, from the default SharedPreferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The "player_type" setting (a PlayerType name); STREAM when unset. */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for a stored string that is not exactly a
        // PlayerType constant name, so the setting's values must match the enum names.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
