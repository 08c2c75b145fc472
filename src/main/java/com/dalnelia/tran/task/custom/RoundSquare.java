/*
 * Draws a rounded square that fills the view's bounds in the colour last given to setColor;
 * invalidate makes that colour show on the next draw.
 */
package com.dalnelia.tran.task.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Colour mark of a task list in the drawer: a square with rounded corners filled with the colour
 * given to setColor.
 */
public class RoundSquare extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    private RectF rect = new RectF();

    public RoundSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.set(0, 0, getWidth(), getHeight());
        // The corner radius is a quarter of the shorter side.
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
