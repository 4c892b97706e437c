package org.lorverix.karkoo.free.lock.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import org.lorverix.karkoo.free.lock.R;

/**
 * A view which draws a line of text that shines like metal.
 * 
 * <p>
 * This view uses a moving gradient shader which gives the text a shining effect.
 * </p>
 */
public class ShiningTextView extends View {

    /**
     * These match the integer values of the alignment attribute. Any other value leaves the text
     * at x = 0.
     */
    private static final int LEFT = 0;
	private static final int CENTER = 1;
	private static final int RIGHT = 2;
	
	private String mText;
	private int mAlignment;
	private Paint mPaint;
	private Shader mShader;
	private float mOffset = 50;
	private long mLastDrawTime = System.currentTimeMillis();
	private boolean mStart = false;
	
	/**
	 * @param context The context to use
	 * @param attrs The xml attributes of the hint text
	 */
	public ShiningTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a =
			context.obtainStyledAttributes(attrs, R.styleable.ShiningTextView, 0, 0);

		mText = a.getString(0);
		if (TextUtils.isEmpty(mText))
			throw new IllegalArgumentException("The unlockHint attribute is required and must refer "
					+ "to a valid string.");

		mAlignment = a.getInt(1, LEFT);

		a.recycle();
		
		mPaint = new Paint();
		mPaint.setColor(Color.GRAY);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(26);
		// A 200 px gradient, grey for the first 70% then rising to white. MIRROR repeats it
		// reflected, so translating it sweeps a bright band across the text.
		mShader = new LinearGradient(0, 0, 200, 0, new int[] {Color.argb(255, 120, 120, 120),
				Color.argb(255, 120, 120, 120), Color.argb(255, 255, 255, 255)},
				new float[] {0, 0.7f, 1}, Shader.TileMode.MIRROR);
		mPaint.setShader(mShader);

	}

	public ShiningTextView(Context context){
		this(context, null);
	}
	
	/**
	 * Changes only the paint's alpha, not the view's.
	 */
	public void setAlpha(int alpha){
		mPaint.setAlpha(alpha);
	}
	
	/**
	 * Passing false pins the gradient at offset 0 and stops the redraw loop.
	 */
	public void setStart(boolean start){
		mStart = start;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		long now = System.currentTimeMillis();
		// The offset grows by elapsed ms / 4.5, so the band moves about 222 px per second whatever
		// the frame rate.
		float timePassed = (now - mLastDrawTime)/4.5f;
		mOffset += timePassed;

		Matrix moveMatrix = new Matrix();
		if(mStart){
			moveMatrix.setTranslate(mOffset, 0);
			// Invalidating from onDraw keeps redrawing every frame while started.
			this.invalidate();
		}else{
			moveMatrix.setTranslate(0, 0);
		}
		mShader.setLocalMatrix(moveMatrix);

		int height = this.getHeight();
		int width = this.getWidth();

		Paint.FontMetrics fm = mPaint.getFontMetrics();
		int fontHeight = (int) (fm.descent - fm.ascent);
		// Vertically centres the text. The baseline is vOffset minus the negative ascent, so with
		// height 50 and fontHeight 30 it sits 10 px plus the ascent down.
		int vOffset = (height - fontHeight) / 2;
		int tW = (int) mPaint.measureText(mText);

		// draw the text according to the alignment attr
		float x = 0;
		switch (mAlignment) {
		case LEFT:
			x = 0;
			break;
		case CENTER:
			x = (width - tW) / 2;
			break;
		case RIGHT:
			x = width - tW;
			break;
		}
		canvas.drawText(mText, x, vOffset - fm.ascent, mPaint);
		
		// used to count for how much shining
		mLastDrawTime = now;
	}
}
