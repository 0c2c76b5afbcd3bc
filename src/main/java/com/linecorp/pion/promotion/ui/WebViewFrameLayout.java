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
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;

import com.linecorp.pion.promotion.R;

/**
 * Keeps its inner area at a fixed height-to-width ratio, capped to the available height, and lays
 * its children out in that area. It draws them clipped to a rounded rectangle with an optional
 * border.
 */
public class WebViewFrameLayout extends ConstraintLayout implements CustomLayout{
    private int cornerRadius = 0;
    private int borderColor = Color.parseColor("#00000000");
    private int borderSize = 0;
    private Path borderPath = new Path();
    private Paint paint = new Paint();
    private float density = getResources().getDisplayMetrics().density;
    private RectF borderRect = new RectF();
    public boolean isFullBoard = false;

    public WebViewFrameLayout(@NonNull Context context) {
        super(context);
        setSoftwareLayerTypeIfNeeded();
    }

    public WebViewFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Only the two-argument constructor reads is_full_board. The others leave isFullBoard
        // false unless the public field is set.
        TypedArray params = context.obtainStyledAttributes(attrs, R.styleable.WebViewFrameLayout);
        isFullBoard = params.getBoolean(R.styleable.WebViewFrameLayout_is_full_board, false);
        params.recycle();

        setSoftwareLayerTypeIfNeeded();
    }

    public WebViewFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSoftwareLayerTypeIfNeeded();
    }

    @Override
    public void setBorder(String color, int width) {
        borderColor = Color.parseColor(color);
        borderSize = (int)(width * density);
        invalidate();
    }

    @Override
    public void setCornerRadius(int radius) {
        cornerRadius = (int)(radius * density);
        invalidate();
    }

    /**
     * Hardware acceleration supports Canvas.clipPath only from API 18, and draw relies on it.
     */
    private void setSoftwareLayerTypeIfNeeded() {
        // software layer on API levels below 18
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Full-board keeps whatever size ConstraintLayout measured.
        if (isFullBoard) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Padding is subtracted from the spec size, so the children get the inner area.
        int childWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        int childHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // For example, a 300 px child width gives (int)(300 * 1.4315...) = 429 px.
        int containerHeight = (int)(childWidth * 1.4315068493150684);

        // The cap only applies when a height size is given. A zero size, as with UNSPECIFIED,
        // leaves the ratio height uncapped.
        if (containerHeight > childHeight && childHeight > 0) {
            containerHeight = childHeight;
        }

        final int containerWidth = childWidth + paddingWidth;
        // Padding is added back so the container wraps the inner area.
        containerHeight += paddingHeight;
        measureAt(containerWidth, containerHeight);
    }

    /**
     * Measures this layout again at exactly the given size, so that ConstraintLayout lays the
     * children out at it too.
     */
    protected void measureAt(int width, int height) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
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

        borderRect.set(0, 0, screenWidth, screenHeight);
        borderPath.addRoundRect(borderRect, cornerRadius, cornerRadius, Path.Direction.CW);
        // Clipping before super.draw keeps the background and children inside the rounded corners.
        canvas.clipPath(borderPath);

        super.draw(canvas);

        // This is drawn after the content so it sits on top. Only the inner half of the centred
        // stroke lies inside the clip.
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paint);
    }
}
