/*
 * Draws a battery icon: a frame bitmap scaled to the measured height with a gradient-filled bar
 * inside whose height follows the battery level. init derives the frame's inner insets from the
 * bitmap size, and onMeasure turns them into the usable bar height and bottom edge. updateBar
 * converts a percentage into a pixel height and invalidates; onDraw then paints the frame and the
 * bar. A bar height computed before the first measure is 0, so nothing is filled until updateBar
 * runs again after layout.
 */
package com.melrarex.XoloPm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class BatteryBar extends ImageView {

    private String Tag = "Xpm-bbar";
    private boolean DBG = false;

    private Paint   inP = null;  // battery level paint
    private int width  = 0;  // available size of bar we can draw
    private int height = 0; // available size of bar we can draw

    private int availHeight = 0; // height available to draw bar, excluding frame.
    private float calcHeight = 0; // calculated height of bar to be drawn.

    int desiredWidth  = 0;
    int desiredHeight = 0;

    int barBeginColor = 0;
    int barEndColor   = 0;
    Bitmap origBattFrame = null;
    Bitmap reBattFrame = null;

    int battBottom = 0;
    int leftOffset = 0;

    /**
     * Inset ratios measured on the frame artwork: walls are 15 per 100 of width and 15 per 218 of
     * height, the top offset 36 per 218 of height.
     */
    private static final int BATT_FRAME_WALL = 15;
    private static final int BATT_FRAME_TOP_OFFSET = 36;

    /**
     * Pixels subtracted from the height for the gradient's start point.
     */
    private static final int BATT_FRAME_WIDTH = 10;

    int battFrameWall = 0; // BATT_FRAME_WALL according to returned drawable
    int battFrameWall2 = 0; // BATT_FRAME_WALL according to returned drawable
    int battFrameTopOffset = 0; // BATT_FRAME_TOP_OFFSET according to returned drawable
    int battFrameRoundOffset = 0;

    public BatteryBar (Context c) {
        super(c);
        init();
    }

    public BatteryBar (Context c, AttributeSet as) {
        super(c,as);
        init();
    }

    public BatteryBar (Context c, AttributeSet as, int defStyle) {
        super(c,as,defStyle);
        init();
    }

    /**
     * For a 100×218 frame bitmap: side wall 15, bottom wall 15, top offset 36, corner radius 2.
     */
    private void init () {
        inP = new Paint();
        inP.setStyle(Paint.Style.FILL);
        inP.setStrokeWidth(0f);
        barBeginColor = getResources().getColor(R.color.battery_bar_fill_start);
        barEndColor   = getResources().getColor(R.color.battery_bar_fill_end);
        origBattFrame = BitmapFactory.decodeResource(getResources(), R.drawable.battery_frame);
        desiredWidth = origBattFrame.getWidth();
        desiredHeight = origBattFrame.getHeight();
        if(DBG) Log.d(Tag,"\t desiredWidth: "+desiredWidth+"\n\t desiredHeight: "+desiredHeight);
        battFrameWall = desiredWidth * BATT_FRAME_WALL/100 ;
        battFrameWall2 = desiredHeight * BATT_FRAME_WALL/218 ;
        battFrameTopOffset = desiredHeight * BATT_FRAME_TOP_OFFSET/218 ;
        battFrameRoundOffset = desiredWidth * 2/100 ;
        if(DBG) Log.d(Tag,"\t battFrameWall: "+battFrameWall+"\n\t battFrameWall2: "+battFrameWall2+"\n\t battFrameTopOffset: "+battFrameTopOffset);
    }

    /**
     * Gradient runs from barBeginColor near the bottom to barEndColor at the top and clamps
     * outside that span; it needs the measured height, so it is rebuilt in onMeasure.
     */
    private void configShader () {

        inP.setShader(new LinearGradient (0f, height - BATT_FRAME_WIDTH, 0f, 0f, barBeginColor, barEndColor, Shader.TileMode.CLAMP ));
    }

    /**
     * A percentage of the usable height, so 50% of 166 px gives 83; the charging value is only
     * logged.
     */
    public void updateBar (float percent, int charging) {

        calcHeight = (percent/100) * availHeight ;
        if(DBG) Log.d(Tag,"Battery updateBar: Percent:" + percent + ", Charging:" + charging);
        invalidate();
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

        int widthMode = MeasureSpec.getMode( widthMeasureSpec );
        int widthSize = MeasureSpec.getSize( widthMeasureSpec );
        int heightMode = MeasureSpec.getMode( heightMeasureSpec );
        int heightSize = MeasureSpec.getSize( heightMeasureSpec );


        if (widthMode == MeasureSpec.EXACTLY) {
          //Must be this size
          width = widthSize ;
           if(DBG) Log.d(Tag,"onMeasure MeasureSpec.EXACTLY width " + width);

        } else if (widthMode == MeasureSpec.AT_MOST) {
          //Can't be bigger than...
          width = Math.min(desiredWidth, widthSize);
           if(DBG) Log.d(Tag,"onMeasure MeasureSpec.AT_MOST width " + width);
        } else {
          //Be whatever you want
          width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
          //Must be this size
          height = heightSize;
           if(DBG) Log.d(Tag,"onMeasure MeasureSpec.EXACTLY height " + height);

        } else if (heightMode == MeasureSpec.AT_MOST) {
          //Can't be bigger than...
          height = Math.min(desiredHeight, heightSize);
           if(DBG) Log.d(Tag,"onMeasure MeasureSpec.AT_MOST height " + height);
        } else {
          //Be whatever you want
          height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);

        // Only the height is stretched; the frame keeps its bitmap width, and leftOffset centers
        // it in a wider view.
        reBattFrame = Bitmap.createScaledBitmap(origBattFrame, desiredWidth, height, true);

        // calculate the offset required to draw battery frame at middle of bar.
        leftOffset = (width - desiredWidth) / 2 ;
        // With height 218 and the example insets, availHeight is 218 − 1 − 15 − 36 = 166 and
        // battBottom is 202.
        availHeight = height - 1 - battFrameWall2 - battFrameTopOffset; //saving the height which is available.
        battBottom = height - 1 - battFrameWall2 ;

        configShader();

        return;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw(canvas);

        // Nothing is drawn before the first measure.
        if( width == 0 || height == 0 ) {

            return; //nothing to do
        }

        canvas.drawBitmap( reBattFrame, leftOffset, 0, null );

        // A zero level draws only the frame; a completely full bar gets rounded corners so it fits
        // the frame's rounded top, and any other height uses a plain rectangle.
        if ( calcHeight != 0 ) {
            if (calcHeight != availHeight) {
                canvas.drawRect(leftOffset+battFrameWall, battBottom - calcHeight, leftOffset + desiredWidth - (battFrameWall - 1), battBottom, inP);
            } else {
                RectF rectF = new RectF(leftOffset+battFrameWall, battBottom - calcHeight, leftOffset + desiredWidth - (battFrameWall-1), battBottom);

                canvas.drawRoundRect(rectF, battFrameRoundOffset, battFrameRoundOffset, inP);
            }
        }

        return;
    }
}
