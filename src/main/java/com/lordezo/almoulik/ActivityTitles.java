/*
 * Looks up a screen's title by its index in the titles string array, with -1 giving an empty
 * title.
 */
package com.lordezo.almoulik;

import android.content.Context;

/** The titles of the app's screens, indexed like R.array.activity_000_classes. */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The title of the screen at index, or "" for -1 (a screen not listed). */
    static String get(Context context, int index) {
        if (index == -1) {
            return "";
        }
        // Any index outside the array throws.
        return context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }
}
