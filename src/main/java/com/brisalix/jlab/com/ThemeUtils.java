/*
 * Static helpers that read values out of a theme: the resource id or colour data behind an
 * attribute, a context wrapped in another theme, and the primary text colour with its dimmed form.
 * getInactiveColor is meant to take the colour that getPrimaryColor returned for the same themed
 * context, and it changes only that colour's alpha.
 */
package com.brisalix.jlab.com;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes that the screens read from their theme attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute refers to, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, resolveAttribute follows attribute references down to the
        // final value, so resourceId names the concrete resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The text colour of the given themed context: the active colour of the player's buttons.
     */
    static int getPrimaryColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // White is used when the themed context does not define textColorPrimary.
            return a.getColor(0, Color.WHITE);
        } finally {
            // A TypedArray has to be recycled after use, so recycle sits in finally and runs even
            // when reading the value throws.
            a.recycle();
        }
    }

    /**
     * The dimmed form of the active colour, for the shuffle and repeat indicators when they are
     * off: the active colour at the alpha of the theme's disabled state.
     */
    static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            float alpha = a.getFloat(0, 0.5f);
            // Only alpha is scaled and the RGB channels stay as they are; for example, alpha 255
            // with a disabled alpha of 0.5 gives round(127.5) = 128.
            return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                    Color.green(activeColor), Color.blue(activeColor));
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour value of a theme attribute, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // For an attribute that resolves to a colour, data holds the packed ARGB value once
            // references have been followed.
            return value.data;
        }
        return 0;
    }
}
