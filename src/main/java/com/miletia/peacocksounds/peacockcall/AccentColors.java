package com.miletia.peacocksounds.peacockcall;

import android.content.Context;

/** The accent colour of the app's screens and the label that goes with it. */
final class AccentColors
{
    private AccentColors() {
    }

    /** The theme's accent colour. */
    static int getDefaultAccentColor(Context context) {
        return ThemeUtils.resolveColorAttr(context, R.attr.colorAccent);
    }

    /**
     * The name that stands for the app where no track can be named: the application's label,
     * whatever the accent colour.
     */
    static String getAccentLabel(Context context, int accentColor) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
