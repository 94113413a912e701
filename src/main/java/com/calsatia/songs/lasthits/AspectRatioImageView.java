/*
 * Sizes an image view so it keeps its drawable's aspect ratio while being measured. The
 * constructor reads the XML attributes once into final fields: which sides to match, an optional
 * ancestor id, and ratios that are applied to that ancestor's size. onMeasure first takes a
 * bounding box from the measure specs, minus padding, and shrinks it to a fraction of the named
 * ancestor's size when that ancestor is found. It then picks a sizing mode from the match flags
 * and passes exact specs to ImageView.onMeasure. Any case without a usable drawable falls back to
 * the original specs.
 */
package com.calsatia.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;

    /**
     * Id of an ancestor whose scaled size caps the bounding box; View.NO_ID turns the cap off.
     */
    private final int parentViewId;
    /**
     * Both ratios default to 1.0, and when both are 1.0 the ancestor cap is skipped even if
     * parentViewId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // Values come from the XML attributes and the given default style; recycle() at the end
        // releases the TypedArray, so every read must happen before it.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // aspectMatch is a flag set: bit 1 turns on matchWidth and bit 2 turns on matchHeight, so
        // a value of 3 sets both.
        matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1);
        matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2);
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // The spec size is read whatever the mode is; the both-sides branch ignores it for
        // UNSPECIFIED, but the single-side branches use it as it is.
        double boundingWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double boundingHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // If parentViewId is set, map our size to the size of the parent
        // view if it is less
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View)getParent();
            // Walks up the ancestors to the first one whose id matches and stops there; if none
            // matches, the bounds stay as the specs gave them.
            while (parent != null) {
                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // A positive layout width is an exact pixel size and is preferred;
                        // MATCH_PARENT and WRAP_CONTENT are negative constants, so they fall back
                        // to the ancestor's measured width. Example: width 400, widthRatio 0.5 and
                        // padding 20 give 180, so a bounding width of 300 becomes 180.
                        double parentWidth = parentLayoutParams.width > 0 ?
                                parentLayoutParams.width : parent.getMeasuredWidth();
                        parentWidth *= widthRatio;
                        parentWidth -= paddingWidth;
                        double parentHeight = parentLayoutParams.height > 0 ?
                                parentLayoutParams.height : parent.getMeasuredHeight();
                        parentHeight *= heightRatio;
                        parentHeight -= paddingHeight;

                        // The cap only ever shrinks the box, and it is ignored when the scaled
                        // size is 0 or less, as with an ancestor that has not been measured yet.
                        if (parentWidth > 0 && boundingWidth > parentWidth) {
                            boundingWidth = parentWidth;
                        }
                        if (parentHeight > 0 && boundingHeight > parentHeight) {
                            boundingHeight = parentHeight;
                        }
                    }
                    break;
                }
                parent = (View)parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d!=null) {
            if ( matchWidth && matchHeight ) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();

                // A drawable with no intrinsic size, such as a color drawable reporting -1, has no
                // ratio to keep, so the original specs are used.
                if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                    // Scale to fit within rectangle. An unspecified side, such as the height in
                    // a vertical scroller, bounds nothing; with neither bounded the drawable keeps
                    // its own size.
                    double scale = Math.min(
                            widthMode == MeasureSpec.UNSPECIFIED
                                    ? Double.MAX_VALUE : Math.abs(boundingWidth/drawableWidth),
                            heightMode == MeasureSpec.UNSPECIFIED
                                    ? Double.MAX_VALUE : Math.abs(boundingHeight/drawableHeight));
                    // When both sides are UNSPECIFIED, each candidate is MAX_VALUE.
                    if (scale == Double.MAX_VALUE) {
                        scale = 1.0;
                    }
                    // Example: a 200x100 drawable in a 300x300 box gives scale min(1.5, 3.0) =
                    // 1.5, so the view is measured at exactly 300x150 plus padding. Adding 0.5
                    // before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec
                            .makeMeasureSpec(
                                    (int)((drawableWidth * scale) + 0.5) + paddingWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int)((drawableHeight * scale) + 0.5) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if ( matchWidth ) {
                // Match the width, scale the height accordingly
                double height;
                // The bounding width is used whatever the width mode is; the width spec goes to
                // super unchanged and only the height is forced exact. Example: a bounding width
                // of 300 with a 200x100 drawable gives a height of 150.
                double width = boundingWidth;
                double drawableWidth = d.getIntrinsicWidth();
                if (drawableWidth > 0.0) {
                    height = (width * d.getIntrinsicHeight()) / drawableWidth;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            (int)(height + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if ( matchHeight ) {
                // Match the height, scale the width accordingly
                double width;
                double height = boundingHeight;

                // This mirrors the width case: a bounding height of 150 with a 200x100 drawable
                // gives a width of 300, while the height spec passes through unchanged.
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0.0) {
                    width = (height * d.getIntrinsicWidth()) / drawableHeight;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int)(width + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With no match flag set, this is plain ImageView measuring.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
