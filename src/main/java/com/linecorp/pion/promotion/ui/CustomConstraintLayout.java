/*
 * A ConstraintLayout whose content is clipped to a rounded rectangle and then outlined with a
 * border. The setters take dp and store pixels, and each one triggers a redraw. draw() rebuilds
 * the path from the current clip bounds on every pass, so the shape follows the view's size.
 */
package com.linecorp.pion.promotion.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

/**
 * A ConstraintLayout that draws its content clipped to a rounded rectangle with an optional border.
 */
public class CustomConstraintLayout extends ConstraintLayout implements CustomLayout {
    private int cornerRadius = 0;
    /**
     * Fully transparent, so no border shows until setBorder is called.
     */
    private int borderColor = Color.parseColor("#00000000");
    private int borderSize = 0;
    private Path borderPath = new Path();
    private Paint paint = new Paint();
    /**
     * Pixels per dp, used to turn the dp values from the setters into pixels.
     */
    private float density = getResources().getDisplayMetrics().density;
    private RectF borderRect = new RectF();

    public CustomConstraintLayout(Context context) {
        super(context);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBorder(String color, int width) {
        borderColor = Color.parseColor(color);
        // The result is truncated to whole pixels, for example width 2 at density 2.75 gives 5.5,
        // stored as 5.
        borderSize = (int)(width * density);
        invalidate();
    }

    @Override
    public void setCornerRadius(int radius) {
        cornerRadius = (int)(radius * density);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        borderPath.reset();
        paint.reset();

        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSize);

        borderRect.set(0, 0, canvas.getClipBounds().width(), canvas.getClipBounds().height());
        borderPath.addRoundRect(borderRect, cornerRadius, cornerRadius, Path.Direction.CW);
        // The clip is applied before super.draw, so the background and children are clipped to the
        // rounded shape.
        canvas.clipPath(borderPath);

        super.draw(canvas);

        // Drawn after the content, so the border lies on top of the children.
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paint);
    }
}
