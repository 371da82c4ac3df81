/*
 * Checks that AspectRatioImageView, set to adjust its height at a width ratio of 0.5, works out
 * its height from its measured width when parentId names an id that none of its ancestors has.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's example, bounded by an ancestor id that no ancestor of the view has. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void heightFollowsWidthWhenNoAncestorHasTheId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height")
                .addAttribute(R.attr.parentId, "@id/webView1")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        view.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view);
        activity.setContentView(frame);

        // An exact width of 300 with the height bounded at 1000: half of 300 gives the expected
        // 150, which fits inside the bound.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
