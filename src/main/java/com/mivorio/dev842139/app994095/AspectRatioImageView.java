/*
 * Sizes an ImageView from its drawable's aspect ratio, in the modes picked by the adjust
 * attribute. The constructor reads the attributes once into final fields. onMeasure starts from
 * the spec sizes minus padding. It may shrink that space to a ratio of a chosen ancestor's size.
 * It then turns the drawable's intrinsic size into EXACTLY specs, or hands the original specs to
 * ImageView when it cannot.
 */
package com.mivorio.dev842139.app994095;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from one bit field: bit 1 sets adjustHeight and bit 2 sets adjustWidth. So 3
     * sets both, and the default 0 leaves plain ImageView measuring.
     */
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * -1, the default, turns off the ancestor lookup in onMeasure.
     */
    private final int parentId;
    /**
     * The two ratios scale the ancestor's width and height. Both at the default 1.0 also turn off
     * the ancestor lookup.
     */
    private final double widthRatio;
    private final double heightRatio;

    @SuppressWarnings("unused")
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int adjustMode = styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustHeight = (adjustMode & 1) == 1;
        adjustWidth = (adjustMode & 2) == 2;
        parentId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // All reads come before this call, because the TypedArray must not be used after it is
        // recycled.
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // This is the space for the image itself. The padding is added back when the final exact
        // specs are built.
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams == null) {
                        break;
                    }
                    // A positive layout width is a fixed pixel size. MATCH_PARENT, WRAP_CONTENT
                    // and 0 fall back to the ancestor's last measured width.
                    double targetParentWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                    // For example, an ancestor 600 wide with widthRatio 0.5 and padding 20 gives a
                    // target of 280.
                    targetParentWidth = targetParentWidth * widthRatio - paddingWidth;
                    double targetParentHeight;
                    if (layoutParams.height > 0) {
                        targetParentHeight = layoutParams.height * heightRatio - paddingHeight;
                    } else {
                        targetParentHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
                    }
                    // The target can only shrink the available width, never widen it, and a
                    // non-positive target is ignored. A spec width of 380 becomes 280, while 250
                    // stays 250.
                    if (targetParentWidth > 0.0 && parentWidth > targetParentWidth) {
                        parentWidth = targetParentWidth;
                    }
                    // The height follows the same rule. The loop ends after the first matching
                    // ancestor, whether or not the height was capped.
                    if (targetParentHeight <= 0.0 || parentHeight <= targetParentHeight) {
                        break;
                    }
                    parentHeight = targetParentHeight;
                    break;
                }
                // The walk climbs until the parent is no longer a View. If no ancestor has the id,
                // the spec sizes stay as they are.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustHeight && adjustWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size reports a non-positive value. The method then
                // measures like a plain ImageView.
                if (drawableWidth <= 0.0 || drawableHeight <= 0.0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller scale fits the image inside both limits. For example, 300x400
                // available with a 100x50 drawable gives min(3, 8) = 3, so the view is 300x150
                // plus padding.
                double scale = Math.abs(parentWidth / drawableWidth);
                scale = Math.min(scale, Math.abs(parentHeight / drawableHeight));
                // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((drawableWidth * scale) + 0.5)) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(((int) ((drawableHeight * scale) + 0.5)) + paddingHeight, MeasureSpec.EXACTLY));
                return;
            } else if (adjustHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // Width keeps its spec, and height follows the drawable's ratio. For example,
                    // a width of 300 with a 200x100 drawable gives 150 plus top and bottom
                    // padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((parentWidth * drawableHeight) / drawableWidth) + 0.5)) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (adjustWidth) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // This mirrors the height-only case. A height of 150 with a 200x100 drawable
                    // gives a width of 300 plus left and right padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((parentHeight * drawableWidth) / drawableHeight) + 0.5)) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
