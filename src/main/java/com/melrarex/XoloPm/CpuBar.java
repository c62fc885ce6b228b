/*
 * Draws a vertical bar gauge: a black stroked border with a gradient fill that rises from the
 * bottom in proportion to a percentage. onMeasure fixes width and height, derives availHeight and
 * builds the shader, so it must run before updateBar can give a non-zero fill; updateBar stores
 * the fill height and invalidates, and onDraw paints the border and then the fill.
 */
package com.melrarex.XoloPm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class CpuBar extends View {
    private String Tag = "Xpm-cbar";
    private boolean DBG = false;
    Paint outP = null;
    Paint inP = null;
    RectF r = null;
    /**
     * Used both as the border's stroke width and as the inset of the fill on each side.
     */
    private static final int STROKE_WIDTH = 10;
    private int width = 0;
    private int height = 0;
    private int availHeight = 0;
    private float calcHeight = 0;
    int barBeginColor = 0;
    int barEndColor = 0;

    public CpuBar(Context context, AttributeSet attrs, int defStyle) {
        super(context);
        init();
    }

    public CpuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CpuBar(Context context) {
        super(context);
        init();
    }

    private void init() {

        outP = new Paint();
        outP.setStyle(Paint.Style.STROKE);
        outP.setStrokeWidth(STROKE_WIDTH);
        outP.setColor(Color.BLACK);

        inP = new Paint();
        inP.setStyle(Paint.Style.FILL);
        inP.setStrokeWidth(0);
        barBeginColor = getResources().getColor(R.color.profiler_cpu_bar_fill_start);
        barEndColor = getResources().getColor(R.color.profiler_cpu_bar_fill_end);

        r = new RectF();
    }

    private void configShader() {
        // The gradient runs from barBeginColor at y = height - STROKE_WIDTH, the bottom of the
        // fill area, up to barEndColor at y = 0, and CLAMP extends the end colours beyond that
        // span; it depends on height, which is why onMeasure calls it.
        Shader shader = new LinearGradient(0, height - STROKE_WIDTH, 0, 0, barBeginColor, barEndColor, Shader.TileMode.CLAMP);
        inP.setShader(shader);
    }

    public void updateBar(float percentage) {
        // Example: with height 100, availHeight is 100 - 2 * 10 = 80, so updateBar(50) gives
        // calcHeight 40; before the first measure availHeight is 0, so any percentage gives 0.
        calcHeight = (percentage / 100) * availHeight;
        if (DBG)
            Log.d(Tag, " Total height: " + height + ", Percent:" + percentage + ", Calc height: " + calcHeight);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 100;
        int desiredHeight = 100;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // measure the width
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
            if (DBG)
                Log.d(Tag, "onMeasure MeasureSpec.EXACTLY width " + width);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // AT_MOST caps the 100 px default at the offered size, so an offer of 60 gives 60 and
            // an offer of 300 gives 100; UNSPECIFIED below takes 100.
            width = Math.min(desiredWidth, widthSize);
            if (DBG)
                Log.d(Tag, "onMeasure MeasureSpec.AT_MOST width " + width);
        } else {
            width = desiredWidth;
        }

        // measure the height
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
            if (DBG)
                Log.d(Tag, "onMeasure MeasureSpec.EXACTLY height " + height);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
            if (DBG)
                Log.d(Tag, "onMeasure MeasureSpec.AT_MOST height " + height);
        } else {
            height = desiredHeight;
        }

        // MUST CALL THIS
        setMeasuredDimension(width, height);
        availHeight = height - STROKE_WIDTH * 2;
        configShader();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        r.set(0, 0, width - 1, height - 1);
        canvas.drawRoundRect(r, 0, 0, outP);

        // A zero height skips the fill; otherwise, continuing the example, the fill spans y 50 to
        // 90 and x 10 to width - 10, growing upward from the bottom inset.
        if (calcHeight != 0) {
            canvas.drawRect(STROKE_WIDTH, height - (calcHeight + STROKE_WIDTH), width - STROKE_WIDTH, height - STROKE_WIDTH, inP);
        }
    }

}
