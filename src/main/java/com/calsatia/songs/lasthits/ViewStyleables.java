package com.calsatia.songs.lasthits;

/**
 * Attribute arrays for obtainStyledAttributes, declared in res/values/attrs.xml. Each array is in
 * ascending id order, as obtainStyledAttributes needs, and its order gives the indices its view
 * reads.
 */
public final class ViewStyleables {
    private ViewStyleables() {
    }

    public static final class AspectRatioAttrs {
        private AspectRatioAttrs() {
        }

        /** 0 match flags (1 width, 2 height), 1 height ratio, 2 parent view id, 3 width ratio. */
        public static final int[] AspectRatioImageView = {
                R.attr.aspectMatch, R.attr.heightRatio, R.attr.parentViewId, R.attr.widthRatio
        };
    }
}
