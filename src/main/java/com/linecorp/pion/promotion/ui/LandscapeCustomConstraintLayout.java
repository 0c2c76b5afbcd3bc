/*
 * Keeps a layout as wide as its first child plus horizontal padding, and draws it clipped to a
 * rounded rectangle with a border stroked on top. setBorder and setCornerRadius scale their dp
 * arguments to pixels with the screen density, store them and invalidate, and the next draw reads
 * the stored values. Until those setters run, the radius is 0 and the border color is fully
 * transparent, so the layout looks like a plain rectangle.
 */
package com.linecorp.pion.promotion.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LandscapeCustomConstraintLayout extends CustomConstraintLayout {

    private int cornerRadius = 0;
    private int borderColor = Color.parseColor("#00000000");
    private int borderSize = 0;
    private Path borderPath = new Path();
    private Paint paint = new Paint();
    /**
     * Read in a field initializer, which runs after the super constructor, so the view's resources
     * are already available here.
     */
    private float density = getResources().getDisplayMetrics().density;
    private RectF borderRect = new RectF();

    public LandscapeCustomConstraintLayout(Context context) {
        super(context);
    }

    public LandscapeCustomConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LandscapeCustomConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBorder(String color, int width) {
        borderColor = Color.parseColor(color);
        // Truncates to whole pixels: width 2 at density 2.625 gives 5.25, stored as 5.
        borderSize = (int)(width * density);
        invalidate();
    }

    @Override
    public void setCornerRadius(int radius) {
        cornerRadius = (int) (radius * density);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs the parent measure first so the child's measured width and this view's measured
        // height exist before the width is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int containerWidth;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no children the width spec size is used, so padding is added on top of the full
        // available width.
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            containerWidth = child.getMeasuredWidth();
        } else {
            containerWidth = width;
        }

        width = containerWidth + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(width, getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        borderPath.reset();
        paint.reset();

        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSize);

        // The rectangle always starts at 0,0 and takes its size from the canvas clip bounds, not
        // from getWidth/getHeight.
        float screenWidth = canvas.getClipBounds().width();
        float screenHeight = canvas.getClipBounds().height();

        borderRect.set(0, 0, screenWidth, screenHeight);
        borderPath.addRoundRect(borderRect, cornerRadius, cornerRadius, Path.Direction.CW);
        // The clip is set before super.draw so the background and children are cut to the rounded
        // corners.
        canvas.clipPath(borderPath);

        super.draw(canvas);

        // Drawn after the children so the border stays on top; the stroke is centered on the
        // rectangle's edge with the clip still in force, so only its inner half shows.
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paint);
    }

}
