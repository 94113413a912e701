/*
 * Checks the size AspectRatioImageView measures for a 200×100 drawable (ratio 2:1) when its
 * aspectMatch attribute names the width, the height or both.
 */
package com.calsatia.songs.lasthits;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The view takes its size from its drawable's aspect ratio and its XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The height spec defaults to AT_MOST, so the given height is a bound, not a size.
     */
    private static int[] measure(String match, int width, int height) {
        return measure(match, width, height, MeasureSpec.AT_MOST);
    }

    private static int[] measure(String match, int width, int height, int heightMode) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match).build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        // Width is always EXACTLY, so only the height mode varies between cases.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void matchesWidthHeightOrBothFromTheDrawableRatio() {
        // width: 300 wide gives 300/2 = 150 high; height: 100 high gives 100*2 = 200 wide.
        assertEquals(150, measure("width", 300, 1000)[1]);
        assertEquals(200, measure("height", 1000, 100)[0]);
        // Both, in a 300×300 box: the full width is kept, since its derived height of 150 fits
        // under 300.
        int[] both = measure("width|height", 300, 300);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
        // in a vertical scroller the height is unspecified (0): only the width bounds the view
        both = measure("width|height", 300, 0, MeasureSpec.UNSPECIFIED);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }
}
