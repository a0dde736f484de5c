package com.miletia.peacocksounds.peacockcall;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from a context's theme. */
final class ThemeUtils
{
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when the theme does not set it. */
    static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of a colour attribute of the context's theme; transparent when it is unset. */
    static int resolveColorAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.TRANSPARENT);
        }
        finally {
            a.recycle();
        }
    }

    /** The primary text colour of a theme: the colour of active controls drawn on it. */
    static int getThemeColor(Context themedContext) {
        return resolveColorAttr(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * A colour that stands apart from the given one on the same theme: the theme's secondary text
     * colour, or the given colour at half its opacity where the two are the same.
     */
    static int getContrastColor(Context themedContext, int color) {
        int secondary = resolveColorAttr(themedContext, android.R.attr.textColorSecondary);
        if (secondary == Color.TRANSPARENT || secondary == color) {
            return (color & 0x00FFFFFF) | ((Color.alpha(color) / 2) << 24);
        }
        return secondary;
    }
}
