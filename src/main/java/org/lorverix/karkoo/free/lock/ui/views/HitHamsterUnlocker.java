/*
 * Runs a lock-screen game in which up to three hamsters are placed at random among nine fixed
 * spots on a 320 by 480 design grid, each drawn by an inner HamsterView scaled to the real size.
 * Tapping a hamster plays its knock-down frames, and when they finish the view calls
 * onHamsterHitDown, which clears that spot in mHamsters. Once all nine entries are empty,
 * Constants.ACTION_UNLOCK is broadcast. The hint text child named by the shiningText attribute is
 * found after inflation and laid out as a 50-pixel strip at the bottom.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Random;

import org.lorverix.karkoo.free.lock.Constants;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.utils.Logger;
import org.lorverix.karkoo.free.lock.utils.PrefUtil;

public class HitHamsterUnlocker extends ViewGroup implements Unlocker {

	private static final int HAMSTER_WIDTH = 115;

	private static final int HAMSTER_HEIGHT = 115;

	/**
	 * Top-left corners of the nine spots in 320x480 design pixels, three per row; onLayout scales
	 * them by xrate and yrate.
	 */
	private static final int[][] HAMSTER_LOCATIONS = { { 16, 129 },
			{ 104, 129 }, { 193, 129 }, { 7, 209 }, { 104, 209 }, { 201, 209 },
			{ 1, 300 }, { 106, 300 }, { 215, 300 } };

	/**
	 * Frame resources per hamster type, indexed by the HAMSTER_* constants; the NONE row is empty,
	 * so only types 1 to 3 can build a HamsterView, and each of those rows must hold four frames.
	 */
	private static final int[][] HAMSTER_IMAGES = {
			new int[0],
			new int[] {
					R.drawable.male_hamster_01, R.drawable.male_hamster_02,
					R.drawable.male_hamster_03, R.drawable.male_hamster_04 },
			new int[] { R.drawable.female_hamster_01,
					R.drawable.female_hamster_02, R.drawable.female_hamster_03,
					R.drawable.female_hamster_04 },
			new int[] { R.drawable.male_hat_hamster_01,
					R.drawable.male_hat_hamster_02,
					R.drawable.male_hat_hamster_03,
					R.drawable.male_hat_hamster_04 } };

	private static final int HAMSTER_NONE = 0;

	private static final int HAMSTER_MALE = 1;

	private static final int HAMSTER_FEMALE = 2;

	private static final int HAMSTER_MALE_HAT = 3;

	private ShiningTextView mHintText;

	private int mTextId;

	/**
	 * One view per placed hamster, filled in spot order; a null first entry means the views have
	 * not been built yet.
	 */
	private HamsterView[] mHamsterViews = new HamsterView[3];

	/**
	 * Hamster type at each of the nine spots, HAMSTER_NONE where there is none or it has already
	 * been hit.
	 */
	private int[] mHamsters = new int[9];
	
	/**
	 * Scale from the 320-wide design grid to the real width, set in onLayout; yrate does the same
	 * for the 480-high grid.
	 */
	double xrate = 1;
	
	double yrate = 1;
	
	boolean rateCalculated = false;

	public HitHamsterUnlocker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.HitHamsterUnlocker, 0, 0);
		// Index 0 of the styleable is the id of the ShiningTextView child; it is only turned into
		// a view in onFinishInflate, once the children exist.
		int tId = a.getResourceId(0, 0);
		if (tId == 0)
			throw new IllegalArgumentException(
					"The shiningText attribute is required and must refer to a valid child.");
		mTextId = tId;
		a.recycle();
	}

	public HitHamsterUnlocker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HitHamsterUnlocker(Context context) {
		this(context, null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again, the hamsters keep their spots and hits, as their views do.
		if (mHamsterViews[0] == null)
			this.randomHamsters();
		// i walks the nine spots while j counts hamster views, so views are built in spot order
		// and views kept from an earlier attach are not added twice.
		for (int i = 0, j = 0; i < 9; i++) {
			if (mHamsters[i] == HAMSTER_NONE)
				continue;
			if (mHamsterViews[j] == null) {
				HamsterView v = new HamsterView(getContext(), i, mHamsters[i]);
				v.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
				mHamsterViews[j] = v;
				this.addView(v);
			}
			j++;
		}
		// mHintText comes from onFinishInflate; turning the shine on makes it keep redrawing
		// itself.
		mHintText.setStart(true);
	}

	private void randomHamsters() {
		Arrays.fill(mHamsters, HAMSTER_NONE);
		Random r = new Random();
		// Each pick chooses a spot and a type from 1 to 3; a collision moves the pick to the next
		// spot, wrapping from 8 to 0, so first = 8 and second = 8 puts the second hamster at spot
		// 0.
		int first = r.nextInt(9);
		mHamsters[first] = r.nextInt(3) + 1;
		int second = r.nextInt(9);
		// move to the next location if it is already taken
		if (second == first)
			if (first == 8)
				second = 0;
			else
				second = first + 1;
		mHamsters[second] = r.nextInt(3) + 1;
		int third = r.nextInt(9);
		// The third pick is checked against first, then against second: with first = 2, second = 3
		// and third = 2, it becomes 3 and then 4.
		if (third == first)
			if (first == 8)
				third = 0;
			else
				third = first + 1;
		if (third == second)
			if (second == 8)
				third = 0;
			else
				third = second + 1;

		mHamsters[third] = r.nextInt(3) + 1;
	}

    private void onHamsterHitDown(int location) {
			
	// Called when a hit animation has finished, not on the tap itself.
	mHamsters[location] = HAMSTER_NONE;

	if (isAllHitted()) {
		// The broadcast is posted to run 100 ms later on the UI thread instead of being sent from
		// inside the draw pass that reported the hit.
		postDelayed(
				new Runnable() {
					public void run() {
						Intent intent = new Intent(Constants.ACTION_UNLOCK);
						getContext().sendBroadcast(intent);
					}
				}, 100);
	}
    }

	/**
	 * True only when all nine spots are HAMSTER_NONE; since only the picked spots were ever
	 * filled, this means every placed hamster has been hit.
	 */
	private boolean isAllHitted() {
        for (int h : mHamsters)
    		if (h != HAMSTER_NONE)
        		return false;
		return true;
 	}

 	@Override
	protected void onFinishInflate() {
 		super.onFinishInflate();
 		mHintText = findViewById(mTextId);
 		if (mHintText == null)
 			throw new IllegalArgumentException(
 					"The shiningText attribute is must refer to an existing child.");
 	}

 	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
 		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
 		// Children get this view's own specs; onLayout then ignores their sizes and sets hamster
 		// bounds from the scaled grid.
 		measureChildren(widthMeasureSpec, heightMeasureSpec);
 	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = getWidth();
		int h = getHeight();

		Logger.debug("onLayout: " + l + ", " + t + ", " + r + ", " + b);
		Logger.debug("onLayout: " + w + ", " + h);
		mHintText.layout(0, h - 50, w, h);
		
		// For a 480 by 800 view, xrate is 1.5 and yrate about 1.667, so the hamster at spot 4
		// (104, 209) gets bounds 156, 348, 328, 539, each truncated to int.
		xrate = w/320.0;
		yrate = h/480.0;
		rateCalculated = true;
		
		// layout the hamsters
		for (HamsterView v : mHamsterViews) {
			if (v == null)
				continue;

			l = (int) (HAMSTER_LOCATIONS[v.mHamsterIndex][0]*xrate);
			t = (int) (HAMSTER_LOCATIONS[v.mHamsterIndex][1]*yrate);
			r = (int) (l + HAMSTER_WIDTH*xrate);
			b = (int) (t + HAMSTER_HEIGHT*yrate);
			v.layout(l, t, r, b);
			Logger.debug("layout: " + l + ", " + t);
		}
	}

	/**
	 * mNextFrame is the frame to draw next; mStarted marks a running animation and mDown marks a
	 * hamster that has been knocked down.
	 */
	private final class HamsterView extends View {

	    boolean mStarted;
	    
	    boolean mDown;
	    
	    Bitmap[] mFrames = new Bitmap[4];
	    
	    int mNextFrame;
	    
	    int mHamsterType;

	    int mHamsterIndex;

	    Paint mPaint;
    
	HamsterView(Context context, int index, int type) {
		    super(context);
		    mHamsterIndex = index;
		    mHamsterType = type;
		    // Decodes the four frames of this type once; the type must be 1 to 3, because the NONE
		    // row has no frames.
		    mFrames[0] = BitmapFactory.decodeResource(context.getResources(),
					HAMSTER_IMAGES[mHamsterType][0]);
		    mFrames[1] = BitmapFactory.decodeResource(context.getResources(),
					HAMSTER_IMAGES[mHamsterType][1]);
		    mFrames[2] = BitmapFactory.decodeResource(context.getResources(),
					HAMSTER_IMAGES[mHamsterType][2]);
		    mFrames[3] = BitmapFactory.decodeResource(context.getResources(),
					HAMSTER_IMAGES[mHamsterType][3]);
		    mPaint = new Paint();
		}

	    @Override
	    protected void dispatchDraw(Canvas canvas) {
		    // While running, each pass draws one frame and schedules the next one 10 ms later.
		    if (mStarted) {
		    if (mNextFrame >= 0) {
		    RectF rect = new RectF(0, 0, getWidth(), getHeight());
		    canvas.drawBitmap(mFrames[mNextFrame], null, rect, mPaint);
		    }

		    if (mDown) {
		        // A knocked-down hamster draws frames 2, 1 and 0, then makes one empty pass at -1;
		        // when the count reaches -2, the animation stops and the parent is told, after
		        // which nothing is drawn for this view.
		        if (--mNextFrame >= -1) {
		    	    postInvalidateDelayed(10);
		        } else {
		        	mStarted = false;
		        	HitHamsterUnlocker.this.onHamsterHitDown(mHamsterIndex);
		        }
		    } else {
		        // Otherwise frames count up and stop after frame 3.
		        if (++mNextFrame < 4) {
		    	    postInvalidateDelayed(10);
		        } else {
		    	    mStarted = false;
		    	}
		    }
		    } else if (! mDown) {
		        // At rest and not hit, the full hamster in frame 3 is drawn.
		        RectF rect = new RectF(0, 0, getWidth(), getHeight());
		        canvas.drawBitmap(mFrames[3], null, rect, mPaint);
		    }
	    }
	    
		@Override
			public boolean onTouchEvent(MotionEvent event) {
			    boolean handled;
			    switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	// Accepting ACTION_DOWN is what makes this view receive the matching
			    	// ACTION_UP.
			    	handled = true;
			    	break;
			    case MotionEvent.ACTION_UP:
			        // mDown flips from false to true, so the countdown starts at frame 2; it is
			        // never cleared, so later taps on this hamster do nothing.
			        if (!mStarted && !mDown) {
			    	    mStarted = true;
			    	    mDown = !mDown;
			    	    mNextFrame = mDown ? 2 : 0;
			    	    postInvalidateDelayed(10);
				            if (PrefUtil.shouldUnlockSoundOn()) {
				    		    // create can return null, in which case no sound plays; otherwise
				    		    // the player releases itself on completion.
				    		    MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.hit);
				    		    if (mp != null) {
				    		        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				    		            public void onCompletion(MediaPlayer player) {
				    		                player.release();
				    		            }
				    		        });
				    			       mp.start();
				    		    }
				    	    }
			    	}
			    	handled = true;
			    	break;
			    default:
			        handled = super.onTouchEvent(event);
			        break;                   
			    }
			    return handled;
		    }
	}
	
}
