package com.miletia.peacocksounds.peacockcall;

/** The attribute sets the app's custom views read from their layouts. */
final class Styleables
{
    private Styleables() {
    }

    static final class AspectRatioStyleable
    {
        /** Indexes: 0 fitDirection, 1 heightRatio, 2 parentViewId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AspectRatioStyleable() {
        }
    }
}
