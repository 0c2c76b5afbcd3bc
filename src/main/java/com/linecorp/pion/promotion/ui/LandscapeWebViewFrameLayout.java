/*
 * Variant of WebViewFrameLayout that keeps its inner area at a taller height-to-width ratio,
 * capped to the available height, and lays its children out at that size through measureAt. It
 * keeps its own copies of the border and corner state and its own isFullBoard flag, and overrides
 * the setters, onMeasure and draw that use them. Because the setters are overridden, the parent's
 * private border fields keep their defaults. When super.draw runs, the parent therefore clips with
 * radius 0 and strokes a transparent border, and then this class draws its own rounded border.
 */
package com.linecorp.pion.promotion.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.linecorp.pion.promotion.R;

public class LandscapeWebViewFrameLayout extends WebViewFrameLayout{
    private int cornerRadius = 0;
    private int borderColor = Color.parseColor("#00000000");
    private int borderSize = 0;
    private Path borderPath = new Path();
    private Paint paint = new Paint();
    /**
     * Field initializers run after the super constructor, so getResources is usable here.
     */
    private float density = getResources().getDisplayMetrics().density;
    private RectF borderRect = new RectF();
    /**
     * Hides the parent's public field of the same name; onMeasure here reads only this one.
     */
    public boolean isFullBoard = false;

    public LandscapeWebViewFrameLayout(@NonNull Context context) {
        // The parent constructor already applies the software layer on old API levels, so this
        // constructor adds nothing.
        super(context);
    }

    public LandscapeWebViewFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray params = context.obtainStyledAttributes(attrs, R.styleable.WebViewFrameLayout);
        // Missing attribute means false; the parent constructor read the same attribute into its
        // own field before this line runs.
        isFullBoard = params.getBoolean(R.styleable.WebViewFrameLayout_is_full_board, false);
        params.recycle();

        setSoftwareLayerTypeIfNeeded();
    }

    public LandscapeWebViewFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The three-argument path never reads is_full_board, so isFullBoard stays false unless set
        // later.
        setSoftwareLayerTypeIfNeeded();
    }

    @Override
    public void setBorder(String color, int width) {
        borderColor = Color.parseColor(color);
        // dp to pixels, truncated: 3 at density 2 gives 6.
        borderSize = (int)(width * density);
        invalidate();
    }

    @Override
    public void setCornerRadius(int radius) {
        cornerRadius = (int)(radius * density);
        invalidate();
    }

    private void setSoftwareLayerTypeIfNeeded() {
        // software layer on API levels below 18
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // canvas.clipPath in draw is not supported by hardware acceleration before API 18, so
            // rendering falls back to software there.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isFullBoard) {
            // Defers to WebViewFrameLayout.onMeasure, which checks that class's own isFullBoard
            // field, not this one.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Padding comes off the spec sizes so the ratio applies to the inner area only.
        int childWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        int childHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Example with no padding and a width of 400: 400 × 1.751937984496124 = 700.77, truncated
        // to 700.
        int containerHeight = (int)(childWidth * 1.751937984496124);

        // Caps the height to what is available: with 700 computed and 600 available, 600 is used.
        // A size of 0 or less means there is no cap.
        if (containerHeight > childHeight && childHeight > 0) {
            containerHeight = childHeight;
        }

        final int containerWidth = childWidth + paddingWidth;
        containerHeight += paddingHeight;
        // measureAt re-measures with EXACTLY specs, so the children are laid out at this exact
        // size.
        measureAt(containerWidth, containerHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        borderPath.reset();
        paint.reset();

        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSize);

        float screenWidth = canvas.getClipBounds().width();
        float screenHeight = canvas.getClipBounds().height();

        // The rectangle is sized from the canvas clip bounds and always starts at 0,0.
        borderRect.set(0, 0, screenWidth, screenHeight);
        borderPath.addRoundRect(borderRect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(borderPath);

        super.draw(canvas);

        // Stroked after the children and inside the clip, so only the inner half of the stroke
        // width is visible.
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paint);
    }
}
