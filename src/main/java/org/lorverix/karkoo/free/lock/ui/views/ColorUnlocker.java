/*
 * Resolves its matcher and hint children from ids in the ColorUnlocker styleable attributes,
 * failing with IllegalArgumentException when either id is missing or names no child. On attach it
 * starts the hint's shining. It measures itself as the matcher's height plus 48 pixels for the
 * hint and places the hint in that band.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import org.lorverix.karkoo.free.lock.DevConfig;
import org.lorverix.karkoo.free.lock.R;

/**
 * Lays out a ColorMatcher centered at the top with a ShiningTextView hint below it.
 */

public class ColorUnlocker extends ViewGroup implements Unlocker {

	private int mTextId;
	private int mMatcherId;

	private ShiningTextView mHintText;
	private ColorMatcher mMatcher;
	
	public ColorUnlocker(Context context) {
		this(context, null);
	}

	public ColorUnlocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.v(DevConfig.LOG_TAG, "ColorUnlocker:: creating");

		// Index 0 holds the hint text id and index 1 the matcher id; 0 means the attribute is
		// absent.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorUnlocker, 0, 0);
		int tId = a.getResourceId(0, 0);
		if (tId == 0) {
			throw new IllegalArgumentException(
					"The shiningText attribute is required and must refer to a valid child.");
		}

		int cmId = a.getResourceId(1, 0);
		if (cmId == 0) {
			throw new IllegalArgumentException(
					"The colorMatcher attribute is required and must refer to a valid child.");
		}

		mTextId = tId;
		mMatcherId = cmId;
		
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The lookup waits for onFinishInflate because the children do not exist yet while the
		// constructor runs.
		mMatcher = findViewById(mMatcherId);
        if (mMatcher == null) {
            throw new IllegalArgumentException(
                    "The colorMatcher attribute is must refer to an existing child.");
        }

		mHintText = findViewById(mTextId);
        if (mHintText == null) {
            throw new IllegalArgumentException(
                    "The shiningText attribute is must refer to an existing child.");
        }
        
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        
		// Runs on every attach, so the hint starts again each time the view is shown.
		mHintText.setStart(true);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The children are measured before the height is computed, because the height depends on
		// the matcher's measured height.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
        // matcher height plus room for the hint text
        int height = mMatcher.getMeasuredHeight() + 48;
        // Width comes from super.onMeasure, while height ignores the spec; a 200-pixel matcher
        // gives 248.
        int w = getMeasuredWidth();
        setMeasuredDimension(w, height);
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		final int width = getWidth();
		final int height = getHeight();
		
		int mW = mMatcher.getMeasuredWidth();
		int mH = mMatcher.getMeasuredHeight();
		
		mMatcher.layout((width - mW)/2, 0, (width - mW)/2 + mW, mH);		
		// The hint takes the full width and the strip from the matcher's bottom to the view's
		// bottom.
		mHintText.layout(0, mH, width, height);
	}
	
}
