/*
 * Fills a triangle whose corners are the top-left, top-right and bottom-left of a w×h box. The
 * size, colour and direction setters each store their value and invalidate, so the next onDraw
 * rebuilds the path from the current state.
 */
package com.dorririx.zmonitor2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Paints a right triangle in one colour over half of the given area, its right angle at the top on
 * the side named by the direction.
 */
public class TriangleView extends View {
    public enum Direction { LEFT }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Direction direction = Direction.LEFT;
    /**
     * Zero means the view's own width or height is used instead.
     */
    private int width, height;

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: setDimensions(40, 0) on a 100×60 view draws with w = 40 and h = 60.
        int w = width > 0 ? width : getWidth();
        int h = height > 0 ? height : getHeight();
        path.reset();
        // The path is reset on every draw; if the direction is set to null the path stays empty
        // and drawPath paints nothing.
        if (direction == Direction.LEFT) {
            path.moveTo(0, 0);
            path.lineTo(w, 0);
            path.lineTo(0, h);
            path.close();
        }
        canvas.drawPath(path, paint);
    }
}
