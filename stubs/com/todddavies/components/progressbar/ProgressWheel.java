/*
 * Stand-in for the ProgressWheel view library (not served by a registry): a rim with a spinning
 * bar of the given colour, width and length.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
    final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int barLength = 60;
    int progress;
    boolean spinning;

    public ProgressWheel(Context context, AttributeSet attrs) {
        // The XML attributes reach only View: the ProgressWheel library also reads its own styled
        // attributes, such as bar colour, widths and length, but this stub ignores them.
        super(context, attrs);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(20);
        barPaint.setColor(0xFF0099CC);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(2);
        rimPaint.setColor(0xFFCCCCCC);
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
    }

    public void setBarWidth(int width) {
        barPaint.setStrokeWidth(width);
    }

    public void setBarLength(int length) {
        barLength = length;
    }

    public void setRimWidth(int width) {
        rimPaint.setStrokeWidth(width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = barPaint.getStrokeWidth() / 2;
        RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        canvas.drawArc(bounds, progress - 90, barLength * 360f / 1000f, false, barPaint);
        if (spinning) {
            progress = (progress + 10) % 360;
            postInvalidateDelayed(50);
        }
    }
}
