package com.mivorio.dev798675.app1001144;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can size itself from its drawable's aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean widthFromHeight;
    private final boolean heightFromWidth;
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioAnchorId;

    public AspectRatioImageView(Context c, AttributeSet attr) {
        this(c, attr, 0);
    }

    public AspectRatioImageView(Context c, AttributeSet attr, int defStyle) {
        super(c, attr, defStyle);

        TypedArray a =
            c.obtainStyledAttributes(attr, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjustMode is a bit set. Value 1 sets widthFromHeight, whose branch derives height from
        // the available width. Value 2 sets heightFromWidth, whose branch derives width from the
        // available height. Value 3 sets both and fits the drawable inside the rect.
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 1) == 1;
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 2) == 2;
        // NO_ID means no anchor, and the ancestor cap is skipped.
        ratioAnchorId = a.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingW = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingH = this.getPaddingTop() + this.getPaddingBottom();

        // Content space after padding. The spec mode is not consulted, so a size of 0 with padding
        // gives a negative value.
        double availW = MeasureSpec.getSize(widthMeasureSpec) - (double) paddingW;
        double availH = MeasureSpec.getSize(heightMeasureSpec) - (double) paddingH;

        // The anchor is only looked up when at least one ratio differs from 1.
        if (ratioAnchorId != View.NO_ID && (widthRatio != 1D || heightRatio != 1D)) {
            // find the ancestor whose width we are supposed to track
            View parent = this.getParent() instanceof View ? (View) this.getParent() : null;
            // If no ancestor view has the id, parent ends as null and no cap applies.
            while (parent != null) {
                if (parent.getId() == ratioAnchorId) break;
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
            if (parent != null) {
                ViewGroup.LayoutParams parentLP = parent.getLayoutParams();
                if (parentLP != null) {
                    // A fixed layout size wins over the last measured size. The measured size can
                    // be 0 before a first pass, and the cap is then ignored. Example: width 400,
                    // ratio 0.5, padding 20 gives a cap of 180.
                    double aW = parentLP.width > 0
                            ? parentLP.width
                            : parent.getMeasuredWidth();
                    aW = (aW * widthRatio) - paddingW;
                    double aH = parentLP.height > 0
                            ? parentLP.height
                            : parent.getMeasuredHeight();
                    aH = (aH * heightRatio) - paddingH;
                    // The cap only shrinks the available space, and non-positive caps are ignored.
                    if (aW > 0D && availW > aW) availW = aW;
                    if (aH > 0D && availH > aH) availH = aH;
                }
            }
        }

        final Drawable d = this.getDrawable();

        if (d != null) {
            if (widthFromHeight && heightFromWidth) {
                // resize to fit in available W x H rect
                double drawableW = d.getIntrinsicWidth();
                double drawableH = d.getIntrinsicHeight();

                if (drawableW > 0D && drawableH > 0D) {
                    // scale the image and measure the desired dimensions
                    double scale = Math.min(Math.abs(availW / drawableW), Math.abs(availH / drawableH));

                    // Adding 0.5 before truncating rounds to the nearest pixel.
                    int w = paddingW + (int) (drawableW * scale + 0.5);
                    int h = paddingH + (int) (drawableH * scale + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so they measure normally.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (widthFromHeight) {
                double drawableW = d.getIntrinsicWidth();

                if (drawableW > 0D) {
                    // calculate the drawable's inherent ratio and set the new dimensions
                    double ratio = d.getIntrinsicHeight() / drawableW;
                    int h = paddingH + (int) (0.5 + (availW * ratio));

                    // take the new calculated height and original width, and pass them down to the super class
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }



            } else if (heightFromWidth) {
                double drawableH = d.getIntrinsicHeight();

                if (drawableH > 0D) {
                    // calculate the drawable's inherent ratio and set the new dimensions
                    double ratio = d.getIntrinsicWidth() / drawableH;
                    // Example: 200 available height and a 100x50 drawable give 400 plus horizontal
                    // padding.
                    int w = paddingW + (int) (0.5 + (availH * ratio));

                    // take the new calculated width and original height, and pass them down to the super class
                     super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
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
