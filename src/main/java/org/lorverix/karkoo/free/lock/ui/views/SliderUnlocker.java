/*
 * Runs a slide-to-unlock bar: a button child starts at the left edge and a ShiningTextView hint
 * fills the rest, both named by attribute ids and found after inflation. A press on the button is
 * intercepted from the child, and later moves shift it with direct layout calls, clamped to the
 * bar, fading the hint as it goes. Releasing at the right end broadcasts Constants.ACTION_UNLOCK.
 * Releasing earlier plays a linear slide back, and mAnimating blocks touches until onAnimationEnd
 * puts the button at the left again.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import org.lorverix.karkoo.free.lock.Constants;
import org.lorverix.karkoo.free.lock.R;

public class SliderUnlocker extends ViewGroup implements Unlocker,
		Animation.AnimationListener {

	private Button mSliderButton;

	private ShiningTextView mHintText;

	private int mTextId;

	private int mSlideButtonId;

	private int mLastMotionX;

	private boolean mDragging;

	private boolean mAnimating;

	/**
	 * Reused for the button's hit rectangle on every down event.
	 */
	private Rect mRect;

	public SliderUnlocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SliderUnlocker, 0, 0);

		int tId = a.getResourceId(0, 0);
		if (tId == 0)
			throw new IllegalArgumentException(
					"The shiningText attribute is required and must refer to a valid child.");
		int sbId = a.getResourceId(1, 0);
		if (sbId == 0)
			throw new IllegalArgumentException(
					"The slideButton attribute is required and must refer to a valid child.");
		mTextId = tId;
		mSlideButtonId = sbId;
		a.recycle();
		mRect = new Rect();
		mDragging = false;
		mAnimating = false;
	}

	public SliderUnlocker(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mSliderButton = this.findViewById(mSlideButtonId);
		if (mSliderButton == null)
			throw new IllegalArgumentException(
					"The slideButton attribute is must refer to an existing child.");
		mHintText = this.findViewById(mTextId);
		if (mHintText == null)
			throw new IllegalArgumentException(
					"The shiningText attribute is must refer to an existing child.");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChild(mSliderButton, widthMeasureSpec, heightMeasureSpec);
		// With a background, the height becomes the drawable's intrinsic height while the measured
		// width is kept.
		Drawable d = this.getBackground();
		if (d != null) {
			int w = this.getMeasuredWidth();
			this.setMeasuredDimension(w, d.getIntrinsicHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// With h = 80 and bH = 50, the button spans 15 to 65 vertically; the hint starts at the
		// button's right edge.
		int w = this.getWidth();
		int h = this.getHeight();
		int bW = mSliderButton.getMeasuredWidth();
		int bH = mSliderButton.getMeasuredHeight();

		// layout the button at the left, vertically centered
		mSliderButton.layout(0, (h - bH) / 2, bW, h / 2 + bH / 2);

		// layout the hint text
		mHintText.layout(bW, 0, w, h);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mHintText.setStart(true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A down on the button, while no reset runs, claims the gesture from the button child
			// so this view's onTouchEvent gets the moves; mDragging is the result.
			if (!mAnimating) {
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				final Rect rect = mRect;
				mSliderButton.getHitRect(rect);
				if (rect.contains(x, y)) {
					mDragging = true;
					mLastMotionX = x;
				}
			}
			return mDragging;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true so the whole gesture comes here; during the reset animation every
		// event is ignored.
		if (!mAnimating) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			int bW = mSliderButton.getWidth();
			int w = this.getWidth();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				final Rect rect = mRect;
				mSliderButton.getHitRect(rect);
				if (rect.contains(x, y)) {
					mDragging = true;
					mLastMotionX = x;
					mHintText.setStart(false);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					int l = mSliderButton.getLeft();
					mSliderButton.layout(l, mSliderButton.getTop(), l + bW, mSliderButton.getBottom());
					// The button counts as at the end only when its left edge is at w - bW, the
					// highest value the move clamp allows.
					if (l >= w - bW) {
						Intent intent = new Intent(Constants.ACTION_UNLOCK);
						getContext().sendBroadcast(intent);
					} else {
						animateResetButton();
					}
					mDragging = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDragging) {
					int deltaX = x - mLastMotionX;
					int l = mSliderButton.getLeft();
					// Moves by the finger's change since the last event, clamped to 0 through w -
					// bW; with w = 320 and bW = 60, a button at 30 moved by 250 stops at 260.
					l = Math.min(Math.max(0, l + deltaX), w - bW);
					mSliderButton.layout(l, mSliderButton.getTop(), l + bW, mSliderButton.getBottom());
					mLastMotionX = x;
					// The hint loses 10 alpha steps per pixel: at l = 10 alpha is 155, and from l
					// = 26 on it is 0.
					mHintText.setAlpha(Math.max(0, 255 - l * 10));
					mHintText.invalidate();
				}
				break;
			}
		}

		return true;
	}

	private void animateResetButton() {
		mAnimating = true;
		int l = mSliderButton.getLeft();
		// Slides back to 0 at one millisecond per pixel, so a button at 200 takes 200 ms;
		// setFillAfter keeps it drawn at the left until onAnimationEnd moves its real bounds
		// there.
		TranslateAnimation a = new TranslateAnimation(0, -l, 0, 0);
		a.setFillAfter(true);
		a.setDuration(l);
		a.setAnimationListener(this);
		a.setInterpolator(new LinearInterpolator());
		mSliderButton.startAnimation(a);
	}

	public void onAnimationEnd(Animation animation) {
		// Real bounds move to the left before the animation is cleared, so without the offset the
		// button is still drawn at the left; then the hint is restored and touches are accepted
		// again.
		mSliderButton.layout(0, mSliderButton.getTop(), mSliderButton.getWidth(), mSliderButton
				.getBottom());
		mSliderButton.clearAnimation();
		mHintText.setAlpha(255);
		mHintText.setStart(true);
		mAnimating = false;
	}

	/**
	 * Only the end of the reset matters, so this and onAnimationStart are empty.
	 */
	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
