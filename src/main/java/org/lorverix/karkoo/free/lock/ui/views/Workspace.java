/*
 * Lays out a status bar, a clock and a full-size unlocker pane found through resource ids from XML
 * attributes, and paints a backdrop behind them. The ids are checked in the constructor and
 * resolved to child views in onFinishInflate, which must run before onLayout or dispatchDraw use
 * those fields. dispatchDraw picks the backdrop from ALock state: a battery picture while charging
 * when PrefUtil allows it, else the static background bitmap, else black. setUnlockerView puts the
 * caller's view at the bottom of the pane, and its top edge bounds the space for the battery
 * picture.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.ui.ALock;
import org.lorverix.karkoo.free.lock.utils.PrefUtil;
import org.lorverix.karkoo.free.lock.utils.Utilities;

/**
 * The workspace contains 3 basic views: the status bar, the digital clock and
 * the unlocker pane.
 * 
 */
public class Workspace extends ViewGroup {
    private int mStatusBarId;
    private int mDigitalClockId;
    private int mUnlockerPaneId;

    private View mStatusBar;
    private View mDigitalClock;
    private RelativeLayout mUnlockerPane;
    
    private View mUnlockerView;

    private int mLastLevel;
    private Bitmap mBatteryImage;
    
    private Paint mPaint;

    public Workspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Workspace, defStyle, 0);

        // Attributes are read by index 0, 1 and 2 of the Workspace styleable; a missing id comes
        // back as 0 and fails inflation at once.
        int statusBarId = a.getResourceId(0, 0);
        if (statusBarId == 0) {
            throw new IllegalArgumentException("The statusBar attribute is "
                    + "required and must refer to a valid child.");
        }

        int digitalClockId = a.getResourceId(1, 0);
        if (digitalClockId == 0) {
            throw new IllegalArgumentException("The digitalClock attribute is"
                    + " required and must refer to a valid child.");
        }

        int unlockPaneId = a.getResourceId(2, 0);
        if (unlockPaneId == 0) {
            throw new IllegalArgumentException("The unlockerPane attribute is"
                    + " required and must refer to a valid child.");
        }

        mStatusBarId = statusBarId;
        mDigitalClockId = digitalClockId;
        mUnlockerPaneId = unlockPaneId;

        a.recycle();
        
        mPaint = new Paint();
        mPaint.setDither(false);
    }

    public Workspace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Workspace(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation, so the ids are resolved here rather than in the
        // constructor.
        mStatusBar = findViewById(mStatusBarId);
        if (mStatusBar == null) {
            throw new IllegalArgumentException("The statusBar attribute is "
                    + "must refer to an existing child.");
        }
        mDigitalClock = findViewById(mDigitalClockId);
        if (mDigitalClock == null) {
            throw new IllegalArgumentException("The digitalClock attribute is "
                    + "must refer to an existing child.");
        }
        mUnlockerPane = findViewById(mUnlockerPaneId);
        if (mUnlockerPane == null) {
            throw new IllegalArgumentException("The unlockerPane attribute is "
                    + "must refer to an existing relative layout.");
        }
    }
    
    /**
     * Caches one bitmap per battery level: a level change recycles the old bitmap before loading
     * anew, and a failed load leaves it null, so this returns false and dispatchDraw falls back to
     * the background. With nothing cached, a load is tried on every call.
     */
    private boolean loadBatteryImage() {
        if (mLastLevel != ALock.sBatteryLevel && mBatteryImage != null) {
            mBatteryImage.recycle();
            mBatteryImage = null;
        }
        mLastLevel = ALock.sBatteryLevel;
        if (mBatteryImage == null) {
            mBatteryImage = Utilities.loadBatteryBitmap(getContext(), ALock.sBatteryLevel);
        }
        return mBatteryImage != null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getWidth();
        int h = getHeight();
        int statusBarH = mStatusBar.getMeasuredHeight();
        mStatusBar.layout(0, 0, w, statusBarH);
        mDigitalClock.layout(0, statusBarH, w, statusBarH + mDigitalClock.getMeasuredHeight());
        // The pane covers the whole workspace, overlapping the status bar and clock, so a
        // bottom-aligned unlocker view sits at the bottom edge of the workspace.
        mUnlockerPane.layout(0, 0, w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        
        if (w <= 0 || h <= 0) {
            canvas.drawColor(0xff000000);
        } else if (ALock.sCharging && PrefUtil.shouldShowBatteryWhenCharging()
                && loadBatteryImage()) {
            int l;
            int t;
            final int bw = mBatteryImage.getWidth();
            final int bh = mBatteryImage.getHeight();
            l = (w - bw) / 2;
            // Without an unlocker view the picture is centred in the whole view; otherwise it is
            // centred in the gap between the clock's bottom and the unlocker view's top, only if
            // that gap is at least half the picture's height. With the clock ending at 200, the
            // unlocker at 600 and a 300-pixel picture, delta is 400 and t is 250; when the check
            // fails no backdrop is painted.
            if (mUnlockerView == null) {
                t = (h - bh) / 2;
                canvas.drawBitmap(mBatteryImage, l, t, mPaint);
            } else {
                final int bt = mDigitalClock.getBottom();
                final int et = mUnlockerView.getTop();
                final int delta = et - bt;
                if (delta >= bh / 2) {
                    t = bt + (delta - bh) / 2;
                    canvas.drawBitmap(mBatteryImage, l, t, mPaint);
                }
            }
        } else if (ALock.sBackground != null && !ALock.sBackground.isRecycled()) {
            int l;
            int t;
            final int bw = ALock.sBackground.getWidth();
            final int bh = ALock.sBackground.getHeight();
            // Offsets are centred on the canvas and clamped to 0, so a bitmap larger than the
            // canvas is pinned to the top-left corner and cropped on the right and bottom.
            l = (canvas.getWidth() - bw) / 2;
            t = (canvas.getHeight() - bh) / 2;
            if (l < 0) {
                l = 0;
            }
            if (t < 0) {
                t = 0;
            }
            canvas.drawBitmap(ALock.sBackground, l, t, mPaint);
        } else {
            canvas.drawColor(0xff000000);
        }
        
        // Children are drawn last, on top of whichever backdrop was painted above.
        super.dispatchDraw(canvas);
    }

    public View getUnlockerView() {
        return mUnlockerView;
    }

    /**
     * Replaces any previous unlocker view in the pane, and null just removes it. The new view
     * spans the pane's width at its own height, aligned to the bottom.
     */
    public void setUnlockerView(View v) {
        if (mUnlockerView != null) {
            mUnlockerPane.removeView(mUnlockerView);
        }
        mUnlockerView = v;
        if (mUnlockerView != null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mUnlockerPane.addView(mUnlockerView, lp);
        }
    }
}
