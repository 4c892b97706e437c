/*
 * Draws a centred time line above a smaller centred date line. While the view is attached it
 * listens for the minute tick, time change and time zone change broadcasts. Each one, and each
 * attach, runs reloadDigitalClock, which rebuilds both strings and invalidates the view. onDraw
 * draws nothing until both strings exist.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.lorverix.karkoo.free.lock.R;

public class DigitalClock extends View {
	/**
	 * Pixel sizes passed straight to Paint.setTextSize.
	 */
	private final static int TIME_FONT_SIZE = 50;
	private final static int DATE_FONT_SIZE = 20;
	private final static int VERTICAL_SPACING = 0;
	private final static int TOP_MARGIN = 3;
	private final static int BOTTOM_MARGIN = 15;
	
    private Calendar mCalendar;
    private String mTimeString, mDateString;
    private Paint mPaint;
    private SimpleDateFormat mFormatter;
    private int mMinutes, mHour;
    /**
     * Stops the receiver from being registered twice or unregistered when it was never registered.
     */
    private boolean mBroadcastRegistered = false;
    private boolean mUse24Hours = false;

    public DigitalClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public DigitalClock(Context context) {
        this(context, null);
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mCalendar = GregorianCalendar.getInstance();
        // Uses the default locale, and the zone is replaced when the time zone changes.
        mFormatter = new SimpleDateFormat("EEEE, MMMM dd");

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
    }    
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the margins plus the line height of each font size, descent minus ascent. A
        // taller background drawable raises it, and the width takes whatever the spec allows.
        int height = TOP_MARGIN + BOTTOM_MARGIN + VERTICAL_SPACING;
        
        mPaint.setTextSize(TIME_FONT_SIZE);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        height += fm.descent - fm.ascent;

        mPaint.setTextSize(DATE_FONT_SIZE);
        fm = mPaint.getFontMetrics();
        height += fm.descent - fm.ascent;
        
        Drawable background = getBackground();
        if (background != null) {
            height = Math.max(height, background.getIntrinsicHeight());
        }

        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), height);
    }
    
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

        // Both strings are null until the first attach, so nothing is drawn before then.
        if (TextUtils.isEmpty(mTimeString) || TextUtils.isEmpty(mDateString)) 
        	return;
        
        int w = getWidth();

        mPaint.setTextSize(TIME_FONT_SIZE);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float tX = mPaint.measureText(mTimeString);
        // ascent is negative, so subtracting it puts the time's glyph tops at TOP_MARGIN.
        float y = TOP_MARGIN - fm.ascent;
        canvas.drawText(mTimeString, (w-tX)/2, y, mPaint);
        
        // The date line begins just below the time's descent.
        y += fm.descent + VERTICAL_SPACING;
        mPaint.setTextSize(DATE_FONT_SIZE);
        fm = mPaint.getFontMetrics();
        tX = mPaint.measureText(mDateString);
        canvas.drawText(mDateString, (w-tX)/2, y - fm.ascent, mPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!mBroadcastRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getContext().registerReceiver(mBroadcastReceiver, filter);
            mBroadcastRegistered = true;
        }

        // Refreshes at once so the display shows the current time before the next minute tick.
        reloadDigitalClock();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mBroadcastRegistered) {
            getContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastRegistered = false;
        }
    }

    private void reloadDigitalClock() {
    	// update time and date
        long time = System.currentTimeMillis();
        
        mCalendar.setTimeInMillis(time);
        mMinutes = mCalendar.get(Calendar.MINUTE);
        mHour = mCalendar.get(Calendar.HOUR_OF_DAY);

        if (mUse24Hours) {
        	mTimeString = String.format("%02d:%02d", 
            		mHour, mMinutes);
        } else {
            // Hour 0 shows as 12 AM, 12 as 12 PM and 13 as 01 PM.
            boolean bAm = mHour < 12;
            mTimeString = String.format("%02d:%02d%s", 
            		bAm ? (mHour<1?12:mHour) : (mHour>12?mHour-12:mHour), 
            		mMinutes, 
            		bAm ? getContext().getString(R.string.am) : getContext().getString(R.string.pm));
        }        

        mDateString = mFormatter.format(time);
        
        invalidate();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                // The new zone comes from the "time-zone" extra and is applied to both the
                // calendar and the date formatter.
                TimeZone zone = TimeZone.getTimeZone(intent.getStringExtra("time-zone"));
                mCalendar = GregorianCalendar.getInstance(zone);
                mFormatter.setTimeZone(zone);
            }
            // post queues the refresh on the view's message queue, so the strings are rebuilt
            // there.
            DigitalClock.this.post(new Runnable() {
                public void run() {
                    reloadDigitalClock();
                }
            });
        }
    };

}
