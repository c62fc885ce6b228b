/*
 * Draws a horizontal range selector with two draggable thumbs over a 48-step scale. A green bar
 * marks the selected span and wraps around the ends when the left thumb sits to the right of the
 * right thumb. Each thumb's place is kept as a scale from 0 to 1: initThumbPos fills the scales
 * from preferences or from given times, and init turns them into pixel positions once the view has
 * a width. Touch drags turn pixels back into scales and step values, which go to the registered
 * listener. saveNightModeParams stores both scales so that a later initThumbPos() restores them.
 */
package com.melrarex.XoloPm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ThumbSeekbar extends ImageView {
    private String TAG = "Xpm-tsb";
    private boolean TSB_DBG = false;
    private static final String NM_RTHUMB_SCALE_PREF = "nightmode_right_thumb_scale";
    private static final String NM_LTHUMB_SCALE_PREF = "nightmode_left_thumb_scale";

    private Drawable mThumbL;
    private Drawable mThumbR;
    /**
     * Number of steps across the track. mMax takes this value, and every scale is measured against
     * it.
     */
    private final int SEEKBAR_RANGE = 48;
    private int mMax = SEEKBAR_RANGE;

    /**
     * Pixel bounds for thumb centres: a centre moves only between xMin and xMax, so each half
     * thumb stays inside the view.
     */
    private int xMin;
    private int xMax;
    private int lThumbX;
    private int rThumbX;
    private int lThumbWidth;
    private int rThumbWidth;

    /**
     * Thumb positions as fractions of the track, 0 at xMin and 1 at xMax. These fractions, not the
     * pixel positions, are what is saved and restored.
     */
    private float mrThumbScale;
    private float mlThumbScale;
    private int availWidth;    
    
    boolean lThumbSel = false;
    boolean rThumbSel = false;
    
    /**
     * Thumb ids passed to the listener; 0 is passed when no thumb is selected.
     */
    public static final int RIGHT_THUMB = 1;
    public static final int LEFT_THUMB  = 2;
    
    private ThumbSeekbarChangeListener tsbcl;
    
    boolean mSeekBarEnabled = true;
    
    public interface ThumbSeekbarChangeListener {
        public void onSeekBarValueChanged(int id, int value);

    }
    
    public ThumbSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ThumbSeekBarInit(context);
    }

    public ThumbSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ThumbSeekBarInit(context);
    }
    
    
    public ThumbSeekbar(Context context) {
        super(context);
        ThumbSeekBarInit(context);
    }
    
    public void setSeekbarState(boolean state) {
        mSeekBarEnabled = state;
    }
    
    /**
     * A stored -1 means nothing has been saved yet. In that case the right thumb defaults to step
     * 14 and the left to step 44 of 48, giving scales of about 0.29 and 0.92. This only sets the
     * scales; pixel positions follow at the next init on size change, so it must be called before
     * layout to show on screen.
     */
    public void initThumbPos() {
        
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(
                        getContext().getApplicationContext());        
        
        mrThumbScale = prefs.getFloat(NM_RTHUMB_SCALE_PREF, -1.0f);
        if (mrThumbScale == -1.0f)
            mrThumbScale = 14.0f/mMax;
        
        mlThumbScale = prefs.getFloat(NM_LTHUMB_SCALE_PREF, -1.0f);
        if (mlThumbScale == -1.0f)
            mlThumbScale = 44.0f/mMax;
        
    }
    
    /**
     * Times become steps by dividing by 30, and steps become a scale over 48. A startTime of 1320
     * gives 44 steps, scale 44/48; a stopTime of 420 gives 14/48. Like the other overload, this
     * does not redraw.
     */
    public void initThumbPos(int startTime, int stopTime) {
        mrThumbScale = (stopTime/30.0f)/mMax;
        
        mlThumbScale = (startTime/30.0f)/mMax;
    }
    
    public void setThumbSeekbarChangeListener(ThumbSeekbarChangeListener scl) {
        tsbcl = scl;
    }
    
    /**
     * Both thumbs come from the same resource, and mutate gives each one its own drawable state,
     * so pressing one does not change the other's look. Widths are read once here and used for hit
     * testing and track bounds.
     */
    private void ThumbSeekBarInit(Context context) {
        mThumbL = getResources().getDrawable(R.drawable.seek_thumb);
        mThumbL.mutate();
        
        mThumbR = getResources().getDrawable(R.drawable.seek_thumb);
        mThumbR.mutate();
                                                
        lThumbWidth = mThumbL.getIntrinsicWidth();
        rThumbWidth = mThumbR.getIntrinsicWidth();
    }
    
    /**
     * Maps the scales to pixels for the current width. With width 500, thumb width 40 and zero
     * padding offsets, xMin is 20 and xMax is 480, so scale 14/48 puts the centre at 20 +
     * (int)(0.2917 * 460) = 154.
     */
    private void init() {
        
        availWidth = getWidth();        
        xMin = getLeftPaddingOffset() + lThumbWidth/2;
        xMax = availWidth - getRightPaddingOffset() - lThumbWidth/2;
        
        lThumbX = (int)(mlThumbScale * (xMax - xMin)) + xMin;
        rThumbX = (int)(mrThumbScale * (xMax - xMin)) + xMin;
        
        invalidate();
    }
    
    /**
     * Turns a touch x into a step for the selected thumb. x is clamped to the track and made
     * relative to xMin, then scale = x / (xMax - xMin) and step = (int)(48 * scale); with xMin 20
     * and xMax 480, x 250 gives 230/460 = 0.5 and step 24. It also updates the selected thumb's
     * scale, and needs a listener set through setThumbSeekbarChangeListener before any drag.
     */
    private void calcProgress(int x) {
        int prog = 0;
        int thumb;
        
        if (x <= xMin)
            x = 0;
        else if (x >= xMax)
            x = xMax - xMin;
        else
            x = x - xMin;
        
        if (lThumbSel)
            thumb = LEFT_THUMB;
        else if (rThumbSel)
            thumb = RIGHT_THUMB;
        else
            thumb = 0;

        if (mMax != 0) {
            float scale = (float)x/(float)(xMax - xMin);
            prog = (int)(mMax * scale);
            if (lThumbSel) {
                mlThumbScale = scale;
            } else if (rThumbSel) {
                mrThumbScale = scale;
            }
            tsbcl.onSeekBarValueChanged(thumb, prog);
        } else
            tsbcl.onSeekBarValueChanged(thumb, x);
    }
    
    /**
     * Draws a 4 px tall band centred at half the left thumb's width. Equal positions draw nothing,
     * and left before right fills the span between them. Otherwise the band wraps: it runs from
     * the view's left edge to the right thumb and from the left thumb to the full width.
     */
    private void drawProgress(Canvas c, Paint paint) {
       
        paint.setColor(Color.rgb(51, 201, 51));
        paint.setStrokeWidth(10);

        if (lThumbX == rThumbX) {
            if (TSB_DBG)
                Log.d(TAG, "Do not draw progress in this case");
        } else if (lThumbX < rThumbX) {
            c.drawRect(lThumbX, lThumbWidth/2 - 2, rThumbX, lThumbWidth/2 + 2, paint);
        } else {
            c.drawRect(0, lThumbWidth/2 - 2, rThumbX, lThumbWidth/2 + 2, paint);
            c.drawRect(lThumbX, lThumbWidth/2 - 2, availWidth, lThumbWidth/2 + 2, paint);
        }
        
    }
    
    /**
     * Clamps a touch x to the centre range, so a dragged thumb never leaves the track.
     */
    private int getThumbPos(int x) {
        
        if (x < xMin)
            x = xMin;
        else if (x > xMax)
            x = xMax;

        return x;
    }

    /**
     * Writes both scales in one synchronous commit, under the keys that initThumbPos() reads back.
     */
    public void saveNightModeParams(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        SharedPreferences.Editor ed = prefs.edit();
        if (TSB_DBG)
            Log.d(TAG, "mrThumbScale: " + mrThumbScale + "mlThumbScale: " + mlThumbScale);
        ed.putFloat(NM_RTHUMB_SCALE_PREF, mrThumbScale);
        ed.putFloat(NM_LTHUMB_SCALE_PREF, mlThumbScale);
        ed.commit();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (TSB_DBG)
            Log.d(TAG, "onSizeChanged w: " + w + " h: " + h + " oldw: " + oldw + " oldh: " + oldh);
        // The only caller of init, so pixel positions are recomputed whenever the size changes.
        init();
    }
    
    /**
     * Copies the view's drawable state to both thumbs so they follow the view's current state.
     */
    @Override
    protected void drawableStateChanged() {
        int[] state;
        super.drawableStateChanged();
        if (TSB_DBG)
            Log.d(TAG, "drawableStateChanged");
        if (mThumbL != null && mThumbL.isStateful()) {
            state = getDrawableState();
            mThumbL.setState(state);
        }
        if (mThumbR != null && mThumbR.isStateful()) {
            state = getDrawableState();
            mThumbR.setState(state);
          }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Bitmap bmd;
        Paint paint;

        paint = new Paint();
        // getCurrent must be a BitmapDrawable in every state the thumb is given, or the cast
        // fails. Thumbs are drawn from the top edge, centred on their x, and the bar is drawn
        // after them, on top.
        bmd = ((BitmapDrawable)mThumbL.getCurrent()).getBitmap();
        canvas.drawBitmap(bmd, lThumbX - lThumbWidth/2, 
                0, paint);
        
        bmd = ((BitmapDrawable)mThumbR.getCurrent()).getBitmap();
        canvas.drawBitmap(bmd, rThumbX - rThumbWidth/2, 
                0, paint); 
        
        drawProgress(canvas, paint);        
        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isTouched = false;
        int mx = (int) event.getX();
        
        if (mSeekBarEnabled) {
            switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
                  // The hit test checks horizontal extent only, not y. The left thumb is tested
                  // first, so where the two overlap the left one is picked.
                  if (mx >= (lThumbX - lThumbWidth/2) && mx <= (lThumbX + lThumbWidth/2)) {
                      lThumbSel = true;
                      mThumbL.setState(View.FOCUSED_WINDOW_FOCUSED_STATE_SET);
                  } else if (mx >= (rThumbX - rThumbWidth/2) && mx <= (rThumbX + rThumbWidth/2)) {
                      rThumbSel = true;
                      mThumbR.setState(View.FOCUSED_WINDOW_FOCUSED_STATE_SET);
                  }
                  invalidate();
                  break;
              // Releasing clears both selections, so the position update below does nothing for
              // this event.
              case MotionEvent.ACTION_UP:
                  lThumbSel = false;
                  rThumbSel = false;
                  mThumbL.setState(EMPTY_STATE_SET);
                  mThumbR.setState(EMPTY_STATE_SET);
                  invalidate();
                  break;
              case MotionEvent.ACTION_MOVE:
                  if (lThumbSel) {
                      mThumbL.setState(PRESSED_WINDOW_FOCUSED_STATE_SET);
                  } else if (rThumbSel) {
                      mThumbR.setState(PRESSED_WINDOW_FOCUSED_STATE_SET);
                  }
                  invalidate();
                  break;
            }
                
            // Runs after every handled action, so pressing on a thumb already moves its centre to
            // the touch point and reports a step.
            if (lThumbSel && lThumbX != mx) {
                lThumbX = getThumbPos(mx);
                calcProgress(mx);
            } else if (rThumbSel && rThumbX != mx) {
                rThumbX = getThumbPos(mx);
                calcProgress(mx);
            }
    
            // While enabled, the view consumes the whole gesture; when disabled it returns false
            // and touches pass on.
            isTouched = true;
        }
       
        return isTouched;
    }
}
