/*
 * Draws a ring gauge for a signal level in dBm. setValue turns the reading into a 0 to 1 fraction
 * in mFraction and asks for a redraw, and onDraw reads that fraction to size the value arc. On
 * Android, canvas angles run clockwise from three o'clock, so a start of 135 degrees is the lower
 * left and a 270-degree sweep ends at the lower right.
 */
package com.evvebex.gauges.gr004;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round signal gauge: a 270-degree track, open at the bottom, and an arc over it filled clockwise
 * in proportion to the value between -140 dBm (empty) and -40 dBm (full).
 */
public class GR004 extends View {
    private static final int MIN_DBM = -140;
    private static final int MAX_DBM = -40;
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mFraction = 0f;

    public GR004(Context context) {
        this(context, null);
    }

    public GR004(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(Color.rgb(224, 224, 224));
        mValuePaint.setStyle(Paint.Style.STROKE);
        mValuePaint.setColor(Color.rgb(40, 167, 69));
    }

    /**
     * Values outside the range clamp; Integer.MIN_VALUE (no signal) and Integer.MAX_VALUE
     * (unavailable) show an empty dial.
     */
    public void setValue(int dBm) {
        // Only Integer.MAX_VALUE needs this mapping, because Integer.MIN_VALUE already clamps to
        // -140. For example, -95 gives (−95 + 140) / 100 = 0.45, which fills 121.5 of the 270
        // degrees.
        if (dBm == Integer.MAX_VALUE) dBm = MIN_DBM;
        int clamped = Math.max(MIN_DBM, Math.min(MAX_DBM, dBm));
        mFraction = (clamped - MIN_DBM) / (float) (MAX_DBM - MIN_DBM);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 8f;
        mTrackPaint.setStrokeWidth(stroke);
        mValuePaint.setStrokeWidth(stroke);
        // The stroke is centred on the oval's edge, so the oval is inset by half a stroke on each
        // side to keep it inside the view. For a 400 × 300 view: size 300, stroke 37.5, left =
        // (400 − 300 + 37.5) / 2 = 68.75, and the oval is 262.5 across.
        float left = (getWidth() - size + stroke) / 2f;
        float top = (getHeight() - size + stroke) / 2f;
        mOval.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(mOval, START_ANGLE, SWEEP_ANGLE, false, mTrackPaint);
        // At an empty reading only the grey track is drawn.
        if (mFraction > 0f) {
            canvas.drawArc(mOval, START_ANGLE, SWEEP_ANGLE * mFraction, false, mValuePaint);
        }
    }
}
