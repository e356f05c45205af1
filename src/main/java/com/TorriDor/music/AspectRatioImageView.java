/*
 * Sizes an image view so its content keeps the drawable's aspect ratio. The styled attributes are
 * read once in the constructor into final fields, and onMeasure uses them on every layout pass.
 * onMeasure first works out the content space the parent offers. When a reference ancestor and a
 * ratio other than 1 are set, it may shrink that space to a fraction of the ancestor's size. It
 * then fixes one or both dimensions from the drawable's intrinsic width and height.
 */
package com.TorriDor.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * The fit attribute is a bit mask: bit 1 sets fitWidth and bit 2 sets fitHeight, so a value of
     * 3 sets both and 0 leaves normal ImageView measuring.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * -1 means no reference ancestor was given; it is also the default passed to getResourceId.
     */
    private final int referenceViewId;
    /**
     * Fractions of the reference ancestor's width and height; both default to 1, and at 1 and 1
     * the ancestor search is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, and the TypedArray must be recycled
        // after the reads below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int fit = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
        fitWidth = (fit & 1) == 1;
        fitHeight = ((fit & 2) == 2);
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();

        // The available content size (spec size minus padding), which the drawable is scaled to
        // fill.
        double availableWidth = widthSize - paddingHorizontal;
        // Both values can go negative when the spec size is smaller than the padding, for example
        // with a spec size of 0.
        double availableHeight = heightSize - paddingVertical;

        //Perform tasks only if a reference view id has been set:
        if ((referenceViewId != -1) && ((widthRatio != 1d) || (heightRatio != 1d))) {
            // Walks up the ancestors and stops at the first whose id matches; if none matches, the
            // spec-derived space is kept.
            ViewParent parent = getParent();
            while (parent != null) {
                View parentView = (View) parent;

                if (parentView.getId() == referenceViewId) {
                    //If found, try adjusting the size:
                    ViewGroup.LayoutParams parentViewLayoutParams = parentView.getLayoutParams();
                    if (parentViewLayoutParams != null) {
                        // A fixed layout width (greater than 0) is preferred; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used instead. For
                        // example, an ancestor 400 wide with widthRatio 0.5 and 20 of padding
                        // gives w = 180.
                        double w = (parentViewLayoutParams.width > 0 ? parentViewLayoutParams.width : parentView.getMeasuredWidth()) * widthRatio;
                        w -= paddingHorizontal;

                        double h = (parentViewLayoutParams.height > 0 ? (parentViewLayoutParams.height * heightRatio) : (parentView.getMeasuredHeight() * heightRatio));
                        h -= paddingVertical;

                        // The ancestor can only shrink the space, never enlarge it, and a
                        // non-positive result is ignored.
                        if ((w > 0) && (availableWidth > w)) {
                            availableWidth = w;
                        }

                        if ((h > 0) && (availableHeight > h)) {
                            availableHeight = h;
                        }
                    }

                    break;
                }

                parent = parent.getParent();
            }
        }

        //Resize to aspect ratio:
        Drawable d = getDrawable();
        if (d != null) {
            // When both are set, one scale factor is applied to both sides so the drawable fits
            // inside the space without distortion.
            if (fitWidth && fitHeight) {
                {
                    double dw = d.getIntrinsicWidth();
                    double dh = d.getIntrinsicHeight();
                    if (dw > 0d && dh > 0d) {
                        // Math.abs keeps each ratio non-negative even when the available space
                        // went negative.
                        double rx = Math.abs(availableWidth / dw);
                        double ry = Math.abs(availableHeight / dh);
                        // For example, 300 by 200 of space and a 100 by 50 drawable give rx = 3
                        // and ry = 4, so the scale is 3 and the content becomes 300 by 150, with
                        // padding added back on each side.
                        double scale = Math.min(rx, ry);
                        // Adding 0.5 before the int cast rounds to the nearest pixel, and EXACTLY
                        // forces ImageView to take these sizes.
                        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw * scale + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec((int) (dh * scale + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
                    } else {
                        // Drawables without an intrinsic size report -1, so they fall back to
                        // plain ImageView measuring.
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
            } else if (fitWidth) {
                double dw = d.getIntrinsicWidth();
                if (dw > 0d) {
                    double dh = d.getIntrinsicHeight();
                    // Only the height is forced: with 300 of width and a 100 by 50 drawable, the
                    // height is 300 * 50 / 100 = 150, plus the vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (availableWidth * dh / dw + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double dh = d.getIntrinsicHeight();
                if (dh > 0d) {
                    double dw = d.getIntrinsicWidth();
                    // This mirrors the fitWidth case: the width is derived from the available
                    // height, and the height spec is passed through unchanged.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (availableHeight * dw / dh + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
