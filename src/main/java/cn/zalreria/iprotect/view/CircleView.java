/*
 * Draws one anti-aliased filled circle centred in the view; the radius and colour can change at
 * runtime, and each setter redraws.
 */
package cn.zalreria.iprotect.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A filled circle in the middle of the view: one typed digit of a pay password.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * In pixels, default 10; a radius beyond half the view's size is cut at its edges.
     */
    private int radius = 10;

    public CircleView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
    }

    public void setCircleRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    public void setCirCleColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
