/*
 * Draws a circular progress ring: a grey full circle of radius 100 pixels centred in the view,
 * overlaid by a primary-colour arc that starts at the top and sweeps clockwise through the stored
 * angle in degrees. setAngle only stores the value, so the view must be redrawn before a new angle
 * shows.
 */
package com.solbevio.surefleet.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.solbevio.surefleet.R;

public class CircleProgress extends View {
    final RectF bounds = new RectF();
    private final Paint backgroundPaint = new Paint();
    private final Paint progressPaint;
    int angle = 0;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setStyle(Paint.Style.STROKE);
        // Stroke width and radius are raw pixels, not density-scaled, so the ring's size on screen
        // changes with screen density.
        this.backgroundPaint.setStrokeWidth(20);
        this.backgroundPaint.setColor(getResources().getColor(R.color.app_grey_dark));

        this.progressPaint = new Paint();
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeWidth(20);
        this.progressPaint.setColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the background
        canvas.drawCircle(getWidth()/2, getHeight()/2, 100, this.backgroundPaint);

        int centerY = canvas.getHeight() / 2;
        int centerX = canvas.getWidth() / 2;

        this.bounds.set(centerX - 100, centerY - 100, centerX + 100, centerY + 100);
        // A start of 270 degrees is twelve o'clock, so an angle of 90 fills the quarter to three
        // o'clock and 360 fills the whole ring.
        canvas.drawArc(bounds, 270, this.angle, false, this.progressPaint);
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }
}
