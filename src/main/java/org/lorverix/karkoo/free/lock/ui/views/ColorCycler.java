/*
 * A vertical picker that shows one theme bitmap per color index and lets the user drag it up or
 * down to change the index. onTouchEvent moves a pixel offset, and every whole view height
 * scrolled becomes one index step. On release the view enters a fling mode that dispatchDraw
 * animates frame by frame: it either rolls the offset back to zero or carries it on with decaying
 * speed, then docks. The touch handler and the draw loop share mOffset, mColorIndex and
 * mTouchMode. The listener hears the index only once the view settles.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import org.lorverix.karkoo.free.lock.DevConfig;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.utils.PrefUtil;

public class ColorCycler extends View {
    /**
     * Touch states: REST is idle, DOWN is pressed without movement, SCROLL is dragging, and FLING
     * is the release animation. dispatchDraw advances the offset only in FLING.
     */
    private static final int TOUCH_MODE_REST = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_SCROLL = 2;
    private static final int TOUCH_MODE_FLING = 3;

    /**
     * ROLLBACK_VELOCITY is both the release speed below which the view rolls back and the pixels
     * moved per frame while rolling. DOCK_VELOCITY is the speed at which a decaying fling switches
     * to a constant docking speed.
     */
    private static final float ROLLBACK_VELOCITY = 10F;
    private static final float DOCK_VELOCITY = 10F;
    private static final float STOP_VELOCITY = 1.0F;

    /**
     * Static, so every instance shares the height read by the most recent constructor. It is the
     * pixel distance that equals one index step.
     */
    private static int sHeight;

    private ColorThemeManager themeManager;

    /**
     * A positive mOffset shifts the current bitmap down and shows the previous one above it. A
     * negative mOffset shows the next one below.
     */
    private int mColorIndex, mOffset;
    private ColorCyclerListener mListener;
    private Paint mPaint;

    private MediaPlayer mPlayer;

    private int mTouchMode;
    private int mLastY;
    private VelocityTracker mTracker;
    private float mFlingVelocity;
    private boolean mRollback, mDock;

    public ColorCycler(Context context) {
        this(context, null);
    }

    public ColorCycler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorCycler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        themeManager = ColorThemeManager.getInstance(context);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ColorCycler, 0, 0);
        // Reads the first attribute of the ColorCycler styleable as the starting index, defaulting
        // to 0.
        mColorIndex = a.getInt(0, 0);
        a.recycle();
        sHeight = themeManager.getHeight();
        mPaint = new Paint();
        mPaint.setDither(false);
        mTouchMode = TOUCH_MODE_REST;
        mOffset = 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The player and the velocity tracker exist only while the view is attached. onTouchEvent
        // feeds the tracker, so it depends on this having run.
        mPlayer = MediaPlayer.create(getContext(), R.raw.tock);
        mTracker = VelocityTracker.obtain();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;
        mTracker.recycle();
        mTracker = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and always takes the theme's bitmap size.
        setMeasuredDimension(themeManager.getWidth(), themeManager.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int top = (int) event.getY();
        mTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second DOWN during DOWN or SCROLL is ignored. From FLING, changing the mode
                // stops the animation in dispatchDraw but keeps the offset, so a new drag
                // continues from the partly scrolled position.
                if (mTouchMode == TOUCH_MODE_REST) {
                    mLastY = top;
                    mTouchMode = TOUCH_MODE_DOWN;
                    mTracker.clear();
                } else if (mTouchMode == TOUCH_MODE_FLING) {
                    mLastY = top;
                    mTouchMode = TOUCH_MODE_DOWN;
                    mTracker.clear();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchMode == TOUCH_MODE_DOWN || mTouchMode == TOUCH_MODE_SCROLL) {
                    mTouchMode = TOUCH_MODE_SCROLL;
                    int diff = top - mLastY;
                    mLastY = top;
                    mOffset += diff;
                    // Whole heights scrolled become index steps. With sHeight 50, an offset of 120
                    // gives i = 2 and leaves 20; an offset of -120 gives -2 and leaves -20. Java
                    // keeps the remainder's sign, so |mOffset| stays below sHeight.
                    int i = mOffset / sHeight;
                    if (i != 0) {
                        // Dragging down gives a positive offset and reveals the previous bitmap,
                        // so the index moves against the sign of the steps.
                        adjustColorIndex(-i);
                        mOffset = mOffset % sHeight;
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (mTouchMode == TOUCH_MODE_DOWN || mTouchMode == TOUCH_MODE_SCROLL) {
                    // Units of 20 give pixels per 20 ms. dispatchDraw adds that value to the
                    // offset once per frame.
                    mTracker.computeCurrentVelocity(20);
                    mFlingVelocity = mTracker.getYVelocity();
                    mTouchMode = TOUCH_MODE_FLING;
                    float fv = Math.abs(mFlingVelocity);
                    // Both thresholds are 10 at release, so rollback and dock start out equal.
                    // mDock matters on the non-rollback path only after the velocity has decayed.
                    mRollback = fv < ROLLBACK_VELOCITY;
                    mDock = fv < DOCK_VELOCITY;
                    // A slow release past half a height snaps to the neighbour. Shifting the
                    // offset by sHeight keeps the picture still while the index changes. For
                    // example, sHeight 50 and offset 30 become the previous index and offset -20,
                    // which then rolls to 0.
                    if (mRollback && Math.abs(mOffset) > sHeight / 2) {
                        if (mOffset > 0) {
                            mColorIndex = getPreviousIndex();
                            mOffset -= sHeight;
                        } else {
                            mColorIndex = getNextIndex();
                            mOffset += sHeight;
                        }
                        if (mPlayer != null && PrefUtil.shouldUnlockSoundOn()) {
                            mPlayer.start();
                        } else {
                            Log.v(DevConfig.LOG_TAG, "media player is null in onTouchEvent");
                        }
                    }
                    invalidate();
                }
                break;

        }

        return true;
    }

    /**
     * Steps the index by i with wraparound. i %= 3 keeps the step within ±2, so a single wrap is
     * enough. With 5 colors: index 4 and i = 2 gives 4 + 2 - 5 = 1, and index 0 and i = -1 gives 0
     * - 1 + 5 = 4. The tick starts only when it isn't already playing, so a fast scroll doesn't
     * restart it.
     */
    private void adjustColorIndex(int i) {
        i %= 3;
        if (i > 0) {
            if (mColorIndex + i > themeManager.getColorSize() - 1) {
                mColorIndex += i - themeManager.getColorSize();
            } else {
                mColorIndex += i;
            }
        } else {
            if (mColorIndex + i < 0) {
                mColorIndex += i + themeManager.getColorSize();
            } else {
                mColorIndex += i;
            }
        }

        if (mPlayer != null && PrefUtil.shouldUnlockSoundOn()) {
            if (!mPlayer.isPlaying()) {
                mPlayer.start();
            }
        } else {
            Log.v(DevConfig.LOG_TAG, "media player is null in adjustColorIndex");
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // With sHeight 50 and offset 20, the previous bitmap is drawn at y = -30 and the current
        // one at y = 20. The view bounds clip both.
        if (mOffset == 0) {
            canvas.drawBitmap(themeManager.getColor(mColorIndex), 0, 0, mPaint);
        } else if (mOffset > 0) {
            int previous = getPreviousIndex();
            canvas.drawBitmap(themeManager.getColor(previous), 0, mOffset - sHeight, mPaint);
            canvas.drawBitmap(themeManager.getColor(mColorIndex), 0, mOffset, mPaint);
        } else {
            int next = getNextIndex();
            canvas.drawBitmap(themeManager.getColor(mColorIndex), 0, mOffset, mPaint);
            canvas.drawBitmap(themeManager.getColor(next), 0, sHeight + mOffset, mPaint);
        }
        // Each draw in FLING moves the offset one step and calls invalidate to request the next
        // frame. Once the mode becomes REST, the following draw schedules no more.
        if (mTouchMode == TOUCH_MODE_FLING) {
            Log.d(DevConfig.LOG_TAG, "fling: " + mFlingVelocity);
            if (mRollback) {
                if (mOffset > 0) {
                    // Compound assignment to the int offset narrows the float. An offset of 25
                    // goes to 15, then 5, which is under 10 and snaps to 0 and REST.
                    mOffset -= ROLLBACK_VELOCITY;
                } else {
                    mOffset += ROLLBACK_VELOCITY;
                }
                if (Math.abs(mOffset) < ROLLBACK_VELOCITY) {
                    mOffset = 0;
                }
                if (mOffset == 0) {
                    mTouchMode = TOUCH_MODE_REST;
                    if(mListener != null) {
                        mListener.onColorIndexChanged(this, mColorIndex);
                    }
                }
            } else {
                //update coordinate
                mOffset += mFlingVelocity;

                int i = mOffset / sHeight;
                if (i != 0) {
                    adjustColorIndex(-i);
                    mOffset = mOffset % sHeight;
                }

                // Docking moves at a constant speed until the offset is within 10 px of zero. With
                // sHeight 50, offset 45 and velocity 10: 55 becomes one index step plus offset 5,
                // which snaps to 0 and notifies the listener.
                if (mDock) {
                    if (Math.abs(mOffset) < DOCK_VELOCITY) {
                        mOffset = 0;
                        mTouchMode = TOUCH_MODE_REST;
                        if(mListener != null) {
                            mListener.onColorIndexChanged(this, mColorIndex);
                        }
                    }
                } else {
                    // Decays 5% per frame, for example 12, 11.4, 10.83, 10.29, 9.77. At that point
                    // the view docks at a fixed speed of 10 in the same direction.
                    mFlingVelocity = mFlingVelocity * 0.95F;
                    float fv = Math.abs(mFlingVelocity);
                    if (fv < DOCK_VELOCITY) {
                        mDock = true;
                        mFlingVelocity = mFlingVelocity > 0 ? DOCK_VELOCITY : -DOCK_VELOCITY;
                    } else if (fv < STOP_VELOCITY) {
                        mTouchMode = TOUCH_MODE_REST;
                        if(mListener != null) {
                            mListener.onColorIndexChanged(this, mColorIndex);
                        }
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Wraps from 0 to the last color. getNextIndex wraps from the last color to 0.
     */
    public int getPreviousIndex() {
        return mColorIndex > 0 ? mColorIndex - 1 : themeManager.getColorSize() - 1;
    }

    public int getNextIndex() {
        return mColorIndex == themeManager.getColorSize() - 1 ? 0 : mColorIndex + 1;
    }

    public int getColorIndex() {
        return mColorIndex;
    }

    /**
     * Stores the index without redrawing. ColorMatcher.themeChanged calls invalidate after setting
     * it.
     */
    public void setColorIndex(int index) {
        mColorIndex = index;
    }

    public ColorCyclerListener getListener() {
        return mListener;
    }

    public void setOnColorIndexChangedListener(ColorCyclerListener listener) {
        mListener = listener;
    }

    /**
     * Fired from dispatchDraw when a release animation comes to rest, not on each step during a
     * drag.
     */
    public interface ColorCyclerListener {
        public void onColorIndexChanged(ColorCycler cycler, int newColorIndex);
    }
}
