package com.mivorio.dev756127.app887496;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme or from a theme overlay.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the theme attribute attr names, or 0 if it names none.
     */
    public static int getAttributeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The resource (e.g. a theme overlay) that the theme attribute attr refers to, or 0.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so an attribute that points to a resource keeps TYPE_REFERENCE
        // with the resource id in data instead of being resolved to its final value.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // themeResId is applied over the context's own theme, so an overlay changes only the
        // attributes it sets.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getTextColor(Context context) {
        // 0 is a fully transparent colour, which is what a theme without this attribute yields.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The secondary text colour of the context's theme, or defaultColor if it has none.
     */
    public static int getSecondaryColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // The attribute is read from the context's theme.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // TypedArray instances are pooled, so recycle must run even when getColor throws.
            a.recycle();
        }
    }
}
