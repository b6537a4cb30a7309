/*
 * Draws a pie chart inside the largest square that fits centered in the view. onSizeChanged
 * computes that square, and onDraw strokes a circle outline in trackBorderColor, then fills a
 * wedge in tintColor and strokes the same wedge in tintBorderColor. The wedge starts at the top
 * and grows clockwise by the stored percentage. setPercentage stores the value and invalidates,
 * and the public color fields are read on each draw.
 */
package com.pelnoro.shared.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieChartView extends View {
    private Paint paint;
    private RectF rect = new RectF();
    private int percentage;

    public int trackColor;
    public int trackBorderColor;

    public int tintColor;
    public int tintBorderColor;

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }


    /**
     * Values 0 to 100 map from an empty pie to a full one; invalidate() schedules onDraw so the
     * new wedge appears on the next frame.
     */
    public void setPercentage(int percentage) {
        this.percentage = percentage;
        invalidate();
    }

    public int getPercentage() {
        return this.percentage;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldwidth, int oldheight) {
        super.onSizeChanged(w, h, oldwidth, oldheight);

        // Centers a square of side min(w, h) on the longer axis; for w=300 and h=200 the square
        // spans x 50 to 250 and y 0 to 200, giving a circle radius of 100.
        if (w > h) {
            rect.set((w / 2) - (h / 2), 0, (w / 2) + (h / 2), h);
        } else {
            rect.set(0, (h / 2) - (w / 2), w, (h / 2) + (w / 2));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        Paint g = new Paint();
        g.setAntiAlias(true);
        g.setStrokeWidth(1);
        g.setStyle(Paint.Style.STROKE);
        g.setColor(trackBorderColor);
        canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, g);


        Paint arc = new Paint();
        arc.setAntiAlias(true);
        arc.setStrokeWidth(1);
        arc.setStyle(Paint.Style.FILL);
        arc.setColor(tintColor);
        arc.setStrokeCap(Paint.Cap.ROUND);
        // The sweep is percentage/100 of 2π converted to degrees and truncated to an int, so 25
        // gives 90 and 100 gives 360; a start of -90 places the wedge's first edge at twelve
        // o'clock.
        canvas.drawArc(rect, -90, (int) Math.toDegrees(((2f * ((float) percentage / 100f)) * Math.PI)), true, arc);

        Paint darc = new Paint();
        darc.setAntiAlias(true);
        darc.setStrokeWidth(1);
        darc.setStyle(Paint.Style.STROKE);
        darc.setColor(tintBorderColor);
        darc.setStrokeCap(Paint.Cap.ROUND);
        // Draws the same wedge again as a stroke, so its arc and both radii get the border color
        // on top of the fill.
        canvas.drawArc(rect, -90, (int) Math.toDegrees(((2f * ((float) percentage / 100f)) * Math.PI)), true, darc);

    }
}
