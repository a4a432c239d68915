/*
 * Static helpers: two read a theme attribute as a colour value or as a resource id, one reads
 * colorPrimary from a given theme style, and two compute colours from the RGB channels, ignoring
 * alpha.
 */
package com.lordezo.almoulik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and references from themes and derives contrasting and dimmed colours. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the context's theme gives attr, or 0 when the theme does not set it. */
    static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so value.data is the final colour and not the id of
        // another attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.data;
    }

    /** The resource id the context's theme gives attr, or 0 when the theme does not set it. */
    static int resolveResourceAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The colorPrimary of the theme style themeResId, or 0xffffffff when it sets none. */
    static int getThemePrimaryColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        try {
            // 0xffffffff is opaque white.
            return array.getColor(0, 0xffffffff);
        } finally {
            array.recycle();
        }
    }

    /** Black on light colours, white on dark ones. */
    static int getContrastingColor(int color) {
        // Weighted brightness from 0 to 1: pure red (255,0,0) gives 0.299 and so white, yellow
        // (255,255,0) gives 0.886 and so black. Exactly 0.5 gives white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The foreground blended half-way into the background, opaque. */
    static int getDimmedColor(int background, int foreground) {
        // Integer division truncates: black and white give (127,127,127). Both inputs' alpha is
        // dropped and the result is opaque.
        return Color.rgb((Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
