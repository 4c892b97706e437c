/*
 * A lock panel that lays out three ColorCyclers, two arrow buttons, a background image and a title
 * at fixed pixel positions. Whenever a cycler settles, it checks whether all three indices show
 * the same bitmap according to the theme manager. If they do, it marks itself unlocked, intercepts
 * further touches and broadcasts the unlock action 100 ms later. The arrows switch the theme
 * through the manager and show a pressed image that a Handler message restores after 200 ms. A
 * theme change resets the cyclers to indices 0, 1 and 2 and refreshes the title.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

import org.lorverix.karkoo.free.lock.Constants;
import org.lorverix.karkoo.free.lock.R;

public class ColorMatcher extends ViewGroup implements
        ColorCycler.ColorCyclerListener, View.OnClickListener,
        ColorThemeManager.ThemeChangeListener {

    private ColorThemeManager themeManager;

    private ColorCycler mCycler1;
    private ColorCycler mCycler2;
    private ColorCycler mCycler3;
    private ImageView btLeft;
    private ImageView btRight;
    private ImageView bg;
    private TextView mTitleView;

    /**
     * Set once all three cyclers match. Nothing in this class sets it back to false.
     */
    private boolean mUnlocked;

    public final static int MSG_RESET_BACKGROUND = 0;

    /**
     * A Handler built without a Looper binds to the Looper of the thread that creates the view, so
     * the image reset runs on that thread.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case MSG_RESET_BACKGROUND:
                // resetBackground packs the button into obj and the drawable resource into arg1.
                ImageView v = (ImageView) msg.obj;
                v.setImageResource(msg.arg1);
                break;
            }
        }

    };

    public ColorMatcher(Context context) {
        this(context, null);
    }

    public ColorMatcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorMatcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        themeManager = ColorThemeManager.getInstance(context);
        themeManager.setThemeChangeListener(this);
        mUnlocked = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These ids must exist among the inflated children. All three cyclers report back to this
        // view.
        mTitleView = findViewById(R.id.txt_title);
        mCycler1 = findViewById(R.id.cycler1);
        mCycler2 = findViewById(R.id.cycler2);
        mCycler3 = findViewById(R.id.cycler3);
        mCycler1.setOnColorIndexChangedListener(this);
        mCycler2.setOnColorIndexChangedListener(this);
        mCycler3.setOnColorIndexChangedListener(this);
        btLeft = findViewById(R.id.bt_left);
        btRight = findViewById(R.id.bt_right);
        bg = findViewById(R.id.bg);
        btLeft.setOnClickListener(this);
        btRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btLeft) {
            // The pressed image shows immediately, and the normal image is queued for 200 ms later
            // before the theme switches.
            btLeft.setImageResource(R.drawable.left_down);
            resetBackground(v, R.drawable.left);
            themeManager.switchLeft();
        } else if (v == btRight) {
            btRight.setImageResource(R.drawable.right_down);
            resetBackground(v, R.drawable.right);
            themeManager.switchRight();
        }
    }

    @Override
    public void themeChanged() {
        // Starts the three cyclers on three different indices 0, 1 and 2.
        mCycler1.setColorIndex(0);
        mCycler2.setColorIndex(1);
        mCycler3.setColorIndex(2);

        mCycler1.invalidate();
        mCycler2.invalidate();
        mCycler3.invalidate();

        mTitleView.setText(themeManager.getTitle());
    }

    public void resetBackground(View button, int resource) {
        Message msg = mHandler.obtainMessage(MSG_RESET_BACKGROUND);
        msg.obj = button;
        msg.arg1 = resource;
        mHandler.sendMessageDelayed(msg, 200);
    }

    protected void resetIndex() {
        ColorCycler[] cyclers = { mCycler1, mCycler2, mCycler3 };
        Random randomNumberGenerator = new Random();
        // The top byte of nextInt() is -128..127, and times 3 over 128 gives -3..2. A byte of 100
        // gives 2, so cycler 2 moves to its previous index. A byte of -50 gives -1, so cycler 1
        // moves to its next index. An abs value of 3 folds to cycler 0.
        int pv = (randomNumberGenerator.nextInt() >> 24) * 3 / 128;
        int cIndex = Math.abs(pv);
        if (cIndex >= 3) {
            cIndex = 0;
        }
        if (pv > 0) {
            cyclers[cIndex].setColorIndex(cyclers[cIndex].getPreviousIndex());
        } else {
            cyclers[cIndex].setColorIndex(cyclers[cIndex].getNextIndex());
        }
    }

    @Override
    public void onColorIndexChanged(ColorCycler cycler, int newColorIndex) {
        // Reads all three cyclers' indices rather than relying on the arguments.
        int index1 = mCycler1.getColorIndex();
        int index2 = mCycler2.getColorIndex();
        int index3 = mCycler3.getColorIndex();
        if (themeManager.isSameBitmap(index1, index2)
                && themeManager.isSameBitmap(index3, index2)) {
            // mUnlocked is set before the delayed broadcast, so touches are already blocked during
            // the 100 ms wait.
            mUnlocked = true;
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(Constants.ACTION_UNLOCK);
                    getContext().sendBroadcast(intent);
                }

            }, 100);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mUnlocked) {
            // Returning true sends the rest of the gesture to this view instead of the cyclers and
            // buttons.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The children must be measured before onLayout reads the first cycler's measured size.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        final Drawable background = getBackground();
        if (background != null) {
            int width = background.getIntrinsicWidth();
            int height = background.getIntrinsicHeight();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The l, t, r and b bounds are ignored. All three cyclers take the first cycler's size and
        // sit at x = 58, 120 and 182, which are 62 px apart.
        int cW = mCycler1.getMeasuredWidth();
        int cH = mCycler1.getMeasuredHeight();
        int x1 = 58;
        int y1 = 11;
        int x2 = 120;
        int x3 = 182;
        mCycler1.layout(x1,y1, cW + x1, cH + y1);
        mCycler2.layout(x2,y1, cW + x2, cH + y1);
        mCycler3.layout(x3,y1, cW + x3, cH + y1);

        btLeft.layout(5, 52, 41, 98);
        btRight.layout(260, 52, 296, 98);
        
        bg.layout(0, 0, 300, 175);
        mTitleView.layout(101, 140, cW+ 141, 175);
        // The text color and title are reapplied on every layout pass.
        mTitleView.setTextColor(0xffffffff);
        mTitleView.setText(themeManager.getTitle());

    }

}
