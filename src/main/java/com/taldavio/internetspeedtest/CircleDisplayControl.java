/*
 * Draws value as a wedge starting at 12 o'clock, sweeping clockwise over its share of total; an
 * optional white disc covers the wedge's centre to leave a ring, with formatted text on top. The
 * setters only store state and never call invalidate, so set them before showValue. showValue sets
 * value and total, then sets phase to 1 at once or animates it from 0 to 1. Each phase change
 * calls invalidate, so onDraw repaints with the current phase.
 */
package com.taldavio.internetspeedtest;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Shows a value as a coloured ring over its share of the circle, with the value and unit in the
 * centre.
 */
public class CircleDisplayControl extends View {
    /**
     * Milliseconds handed to ValueAnimator.setDuration, and read only when showValue animates.
     */
    private int animDuration;
    private boolean drawText, drawInnerCircle;
    /**
     * Decimal places in the centre text; the default 0 rounds to a whole number.
     */
    private int formatDigits;
    private String unit = "";
    // Width of the ring in percent of the radius when the inner circle is drawn
    private float valueWidthPercent = 50;
    /**
     * While total is 0 or less, no arc is drawn, so a fresh view shows at most the disc and text.
     */
    private float value, total;
    // Share of the value the ring shows, raised from 0 to 1 by the animation
    private float phase = 1;
    private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public CircleDisplayControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inner disc is opaque white, hiding the inner part of the wedge that drawArc fills to
        // the centre.
        innerPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }

    public void setTextSize(float size) {
        // The size is taken in sp and converted to pixels with the display metrics, so it follows
        // the user's font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
    }

    public void setColor(int color) {
        arcPaint.setColor(color);
    }

    public void setDrawText(boolean drawText) {
        this.drawText = drawText;
    }

    public void setDrawInnerCircle(boolean drawInnerCircle) {
        this.drawInnerCircle = drawInnerCircle;
    }

    public void setFormatDigits(int formatDigits) {
        this.formatDigits = formatDigits;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValueWidthPercent(float valueWidthPercent) {
        this.valueWidthPercent = valueWidthPercent;
    }

    /**
     * Example: toShow 50 and total 200 give a quarter ring. When animated, the sweep grows from 0
     * to 90 degrees over animDuration.
     */
    public void showValue(float toShow, float total, boolean animated) {
        value = toShow;
        this.total = total;
        if (animated) {
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(animDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animator was built with ofFloat, so the boxed value unboxes to a float
                    // in 0..1.
                    phase = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            phase = 1;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller side sets the radius, so the circle fits the view and stays centred in a
        // non-square view.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float x = getWidth() / 2f, y = getHeight() / 2f;
        if (total > 0) {
            oval.set(x - radius, y - radius, x + radius, y + radius);
            // In Android, angle 0 points to 3 o'clock and positive angles run clockwise, so 270
            // starts at the top. Example: phase 0.5, value 50, total 200 gives 360*0.5*50/200 = 45
            // degrees. When value exceeds total the sweep reaches 360 or more, and drawArc then
            // fills the whole oval.
            canvas.drawArc(oval, 270, 360 * phase * value / total, true, arcPaint);
        }
        // Without the inner disc, the text is fitted to the full circle instead.
        float innerRadius = radius;
        if (drawInnerCircle) {
            // Example: radius 200 and valueWidthPercent 50 give innerRadius 100, leaving a ring
            // 100 px wide.
            innerRadius = radius * (100 - valueWidthPercent) / 100;
            canvas.drawCircle(x, y, innerRadius, innerPaint);
        }
        if (drawText) {
            // Shrunk where needed to stay inside the inner circle
            String text = String.format("%." + formatDigits + "f %s", value, unit);
            // Caps the text width at 1.8*innerRadius, which is 90% of the inner diameter, and
            // never enlarges it. Example: innerRadius 100 and a measured width of 300 give scale
            // 0.6, so the text is 180 wide.
            float scale = Math.min(1, 1.8f * innerRadius / textPaint.measureText(text));
            // save and restore keep the scale from leaking into anything drawn later on this
            // canvas.
            canvas.save();
            // Scaling about (x, y) keeps the text's anchor at the centre.
            canvas.scale(scale, scale, x, y);
            // ascent is negative and descent positive, so subtracting half their sum centres the
            // glyphs vertically. Example: ascent -30 and descent 8 put the baseline at y+11.
            canvas.drawText(text, x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            canvas.restore();
        }
    }
}
