/*
 * Full-screen lock screen that draws a background, a clock, a status bar and a swappable unlocker
 * inside a workspace, and closes itself when an unlock broadcast arrives. One broadcast receiver
 * takes in unlock requests, settings changes, battery, Wi-Fi, SIM and SMS events. It writes them
 * into static status fields, then rebuilds the status bar or redraws the workspace. An unlock
 * plays two slide animations and finishes only after both end, optionally opening an SMS reply. An
 * accelerometer listener counts face-up/face-down flips and sends the same unlock broadcast, so
 * the gesture and the on-screen unlockers share one path. While the activity lives, a bound
 * service is asked to disable the keyguard.
 */
package org.lorverix.karkoo.free.lock.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.util.Calendar;
import java.util.Stack;

import org.lorverix.karkoo.free.lock.Constants;
import org.lorverix.karkoo.free.lock.DevConfig;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.services.ALockService;
import org.lorverix.karkoo.free.lock.ui.views.DigitalClock;
import org.lorverix.karkoo.free.lock.ui.views.StatusBar;
import org.lorverix.karkoo.free.lock.ui.views.Workspace;
import org.lorverix.karkoo.free.lock.utils.DialogUtil;
import org.lorverix.karkoo.free.lock.utils.PrefUtil;

/**
 * The activity is its own service connection and its own dialog listener, so bind/unbind callbacks
 * and SMS popup button callbacks all come back to this object.
 */
public class ALock extends Activity implements ServiceConnection,
                DialogUtil.DialogListener {
    
    private static final int MENU_ITEM_SETTINGS = 1;
    
    /**
     * Owned here unless sIsWallpaper is true: loadBackground and onDestroy recycle it only in that
     * owned case.
     */
    public static Bitmap sBackground;
    
    /**
     * True when sBackground is the wallpaper drawable's own bitmap, which is borrowed and
     * therefore never recycled here.
     */
    private static boolean sIsWallpaper = false;
    
    /**
     * Status snapshot written by the receiver, the phone listener and onCreate; the defaults hold
     * until the first update, e.g. the battery reads 100 before any battery broadcast.
     */
    public static boolean sCharging = false;
    public static int sBatteryLevel = 100;
    
    public static boolean sUsbConnected = false;
    
    public static boolean sWifiConnected = false;
    /**
     * -1 means no known signal level; it is reset to -1 whenever the Wi-Fi network is reported as
     * not connected.
     */
    public static int sLastWifiSignalLevel = -1;

    public static boolean sHasSimCard = false;

    public static ServiceState sTelephonyServiceState;
    /**
     * Raw asu value from onSignalStrengthChanged, -1 until the first callback.
     */
    public static int sTelephonySignal = -1;
    
    private PackageManager mPM;
    
    private Workspace mWorkspace;
    
    private DigitalClock mDigitalClock;
    
    private StatusBar mStatusBar;
    
    /**
     * Both unlock animations share one listener, so this counter tells when the second one has
     * ended.
     */
    private int mAnimationEndCount;
    
    /**
     * True from the start of the unlock animations until both end; incoming SMS popups are ignored
     * during that window.
     */
    private boolean mUnlocking;
    
    private ALockService mService;
    
    /**
     * Sender and body of the last SMS shown; read by onCreateDialog and by the reply intent after
     * unlocking.
     */
    private String mSmsNumber;
    
    private String mSmsMessage;
    
    private static final int DIALOG_SMS_POPUP = 1;
    
    /**
     * Both callbacks store the new value and rebuild the status bar immediately.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onSignalStrengthChanged(int asu) {
            sTelephonySignal = asu;
            mStatusBar.buildItems();
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {
            sTelephonyServiceState = state;
            mStatusBar.buildItems();
        }
        
    };
    
    /**
     * Registered three times in onCreate with different sender permissions, so every action
     * arrives here and is told apart by its action string.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            Log.v("alock", "action received");
            String action = intent.getAction();
            if (Constants.ACTION_UNLOCK.equals(action)) {
                Log.v("alock", "unlock action received");
                final boolean replySms = intent.getBooleanExtra(Constants.EXTRA_REPLY_SMS, false);
                runOnUiThread(new Runnable() {
                    
                    public void run() {
                        mUnlocking = true;
                        // Undoes the preferred-package registration made in onCreate before the
                        // screen closes.
                        mPM.removePackageFromPreferred(getPackageName());
                        // Reset before the animations start so each unlock counts its own two
                        // animation ends.
                        mAnimationEndCount = 0;
                        Animation.AnimationListener al = new Animation.AnimationListener() {
                            
                            public void onAnimationStart(Animation animation) {

                            }
                            
                            public void onAnimationRepeat(Animation animation) {

                            }
                            
                            public void onAnimationEnd(Animation animation) {
                                mAnimationEndCount ++;
                                // Only the second end runs this block, so the sound, the SMS reply
                                // and finish happen once per unlock.
                                if (mAnimationEndCount == 2) {
                                    if (PrefUtil.shouldUnlockSoundOn()) {
                                        MediaPlayer mp = MediaPlayer.create(ALock.this, R.raw.unlock);
                                        if (mp != null) {
                                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                public void onCompletion(MediaPlayer player) {
                                                    // Releases the player once playback completes;
                                                    // nothing else holds a reference to it.
                                                    player.release();
                                                }
                                            });
                                            mp.start();
                                        } else {
                                            Log.v(DevConfig.LOG_TAG, "media player is null");
                                        }
                                    }

                                    mUnlocking = false;
                                    
                                    // The reply composer opens only when the unlock came from the
                                    // SMS popup and a sender number was captured.
                                    if (replySms && !TextUtils.isEmpty(mSmsNumber)) {
                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                        intent.setData(Uri.parse("smsto:" + mSmsNumber));
                                        startActivity(intent);
                                    }
                                    
                                    finish();
                                }
                            }
                        };
                        View unlocker = mWorkspace.getUnlockerView();
                        int top = unlocker.getTop();
                        // Slides the unlocker down by its own top offset; e.g. top 400 moves it
                        // 400 px in 300 ms, and fillAfter keeps it there until finish.
                        TranslateAnimation anim1 = new TranslateAnimation(0, 0, 0, top);
                        anim1.setFillAfter(true);
                        anim1.setDuration(300);
                        anim1.setInterpolator(new LinearInterpolator());
                        anim1.setAnimationListener(al);
                        
                        int bottom = mDigitalClock.getBottom();
                        // Slides the clock up by its bottom coordinate, so bottom 120 means -120
                        // px and its bottom edge ends at the parent's top.
                        TranslateAnimation anim2 = new TranslateAnimation(0, 0, 0, -bottom);
                        anim2.setFillAfter(true);
                        anim2.setDuration(300);
                        anim2.setInterpolator(new LinearInterpolator());
                        anim2.setAnimationListener(al);

                        unlocker.startAnimation(anim1);
                        mDigitalClock.startAnimation(anim2);
                    }
                    
                });
            } else if (Constants.ACTION_SETTINGS_CHANGED.equals(action)) {
                // A wallpaper change already redraws the workspace, so the battery-display flag is
                // checked only when the wallpaper did not change.
                if (PrefUtil.isDisplayWallpaperChanged()) {
                    // The receiver runs on the UI thread, which also draws the background.
                    loadBackground();
                    mWorkspace.invalidate();
                } else if (PrefUtil.isShowBatteryWhenChargingChanged()) {
                    mWorkspace.invalidate();
                }

                // The unlocker and roll-over checks are independent of the redraw above and of
                // each other.
                if (PrefUtil.isUnlockerStyleChanged()) {
                    changeUnlocker();
                }
                
                if (PrefUtil.isRollOverToUnlockChanged()) {
                    changeRollOverToUnlock();
                }
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Only STATUS_CHARGING counts as charging; a missing extra reads as discharging.
                sCharging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 
                        BatteryManager.BATTERY_STATUS_DISCHARGING) 
                        == BatteryManager.BATTERY_STATUS_CHARGING;
                // The level extra is used as is, without EXTRA_SCALE; a missing extra reads as
                // 100.
                sBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                // Only USB power sets this; AC power leaves it false.
                sUsbConnected = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB;
                mWorkspace.invalidate();
                mStatusBar.buildItems();
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Here "connected" means the radio is enabled; the network-state branch below
                // updates it from the actual connection.
                sWifiConnected = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 
                        WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED;
                mStatusBar.buildItems();
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null && networkInfo.isConnected()) {
                    sWifiConnected = true;
                } else {
                    // Losing the connection also forgets the signal level, so no stale bars are
                    // shown.
                    sLastWifiSignalLevel = -1;
                    sWifiConnected = false;
                }
                mStatusBar.buildItems();
            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                // Maps RSSI into four levels 0 to 3; the -200 dBm default for a missing extra
                // falls in level 0.
                sLastWifiSignalLevel = WifiManager.calculateSignalLevel(
                        intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200), 4);
                mStatusBar.buildItems();
            } else if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
                updateSimCardState();
                mStatusBar.buildItems();
            } else if (Constants.ACTION_SMS_RECEIVED.equals(action)) {
                Bundle bundle = intent.getExtras();
                // SMS arriving while an unlock is animating is dropped.
                if (bundle != null && !mUnlocking) {
                    SmsMessage[] messages = getMessagesFromIntent(intent);
                    if (messages != null && messages.length > 0) {
                        // Only the last PDU's sender and body are shown.
                        SmsMessage sms =  messages[messages.length - 1];

                        mSmsNumber = sms.getDisplayOriginatingAddress();
                        mSmsMessage = sms.getDisplayMessageBody();
                        // Removing first forces onCreateDialog to build a new dialog with the new
                        // number and text instead of reusing the cached one.
                        removeDialog(DIALOG_SMS_POPUP);
                        showDialog(DIALOG_SMS_POPUP);
                    }
                }
            }
        }
        
    };
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("alock", "ALock::onCreate");

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.alock);
        
        // Preferences are initialised before initViews, because loadBackground and changeUnlocker
        // read them.
        PrefUtil.init(this);
        
        mPM = getPackageManager();
        mPM.addPackageToPreferred(getPackageName());
        
        // Views are looked up before any receiver or listener is registered, since every callback
        // dereferences mStatusBar or mWorkspace.
        initViews();

        IntentFilter filter = new IntentFilter(Constants.ACTION_UNLOCK);
        filter.addAction(Constants.ACTION_SETTINGS_CHANGED);
        // Unlock and settings broadcasts are accepted only from senders holding
        // Constants.PERMISSION_BROADCAST.
        registerReceiver(mBroadcastReceiver, filter, Constants.PERMISSION_BROADCAST, null);
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        // Battery-changed is sticky, so the current battery state is delivered right after this
        // registration.
        registerReceiver(mBroadcastReceiver, filter);
        filter = new IntentFilter();
        filter.addAction(Constants.ACTION_SMS_RECEIVED);
        // SMS broadcasts are accepted only from senders holding BROADCAST_SMS.
        registerReceiver(mBroadcastReceiver, filter, "android.permission.BROADCAST_SMS", null);

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH 
                    | PhoneStateListener.LISTEN_SERVICE_STATE);
        }

        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wm != null) {
            // Seeds the Wi-Fi fields before any Wi-Fi broadcast arrives.
            sWifiConnected = wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                sLastWifiSignalLevel = WifiManager.calculateSignalLevel(wi.getRssi(), 4);
            }
        }
        
        updateSimCardState();
        mStatusBar.buildItems();
        
        // Sensor state is created here but the listener is registered in onResume, which runs
        // after onCreate.
        marks = new Stack<StateMark>();
        sensorMgr = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        sensorAcc = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
	
	/**
	 * Only the SMS popup is built here; other ids fall back to the default.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch (id) {
	        case DIALOG_SMS_POPUP:
	            dialog = DialogUtil.createDialog(this, id, 0, 
	                    mSmsNumber, mSmsMessage, R.string.close, R.string.reply, this); 
	            break;
	        default:
	            dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}
	
	/**
	 * The SMS popup's cancel callback unlocks with the reply flag, so the unlock path opens the
	 * SMS composer for mSmsNumber after the animations.
	 */
	public void onDialogCancel(int id) {
	    switch (id) {
	    case DIALOG_SMS_POPUP:
	        Intent intent = new Intent(Constants.ACTION_UNLOCK);
	        intent.putExtra(Constants.EXTRA_REPLY_SMS, true);
	        sendBroadcast(intent);
	        break;
	    }
	}

	public void onDialogOK(int id) {
	    
	}
	
	/**
	 * Each entry of the "pdus" extra is one raw PDU byte array, decoded in order.
	 */
	private SmsMessage[] getMessagesFromIntent(Intent intent) {
        Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
        SmsMessage[] msgs = new SmsMessage[messages.length];
        for (int i = 0; i < messages.length; i++) {
            msgs[i] = SmsMessage.createFromPdu((byte[]) messages[i]);
        }
        return msgs;
    }
	
    /**
     * Only SIM_STATE_READY counts as having a SIM, so an absent or locked card reads false;
     * without a TelephonyManager the previous value stays.
     */
    private void updateSimCardState() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            sHasSimCard = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        }
    }
    
    /**
     * Starting the service as well as binding it keeps it running after this activity unbinds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        startALockService();
    }

    @Override
    protected void onDestroy() {
        Log.v("alock", "ALock::onDestroy");
        
        // Recycles the background only when this activity decoded it; the wallpaper's bitmap is
        // just dropped.
        if (sBackground != null) {
            if (!sIsWallpaper) {
                sBackground.recycle();
            }
            sBackground = null;
        }
        
        mPM.removePackageFromPreferred(getPackageName());

        // The keyguard is re-enabled only when auto-lock is off.
        if (!PrefUtil.shouldAutoLock() && mService != null) {
            mService.reenableKeyguard();
        }
        
        // One call removes all three registrations of the shared receiver.
        unregisterReceiver(mBroadcastReceiver);

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Matches the bind made in startALockService.
        unbindService(this);
        
        PrefUtil.clear();
        
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.v("alock", "ALock::onPause");
        // Stops the flip gesture while paused and drops partial flips, so one gesture cannot span
        // a pause.
        if (PrefUtil.shouldRollOverToUnlock()) {
            sensorMgr.unregisterListener(sensorListener, sensorAcc);
            marks.clear();
        }
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        if (PrefUtil.shouldRollOverToUnlock()) {
            sensorMgr.registerListener(sensorListener, sensorAcc, SensorManager.SENSOR_DELAY_NORMAL);
            marks.clear();
        }
        super.onResume();
    }

    /**
     * Views are found first because loadBackground and changeUnlocker both rely on mWorkspace
     * being set.
     */
    private void initViews() {
        mWorkspace = findViewById(R.id.workspace);
        mStatusBar = findViewById(R.id.status_bar);
        mDigitalClock = findViewById(R.id.digital_clock);
        loadBackground();
        changeUnlocker();
    }

    /**
     * Follows the roll-over setting at once instead of waiting for the next resume.
     */
    private void changeRollOverToUnlock() {
        Log.v("alock", "ALock::changeRollOverToUnlock");
        if (PrefUtil.shouldRollOverToUnlock()) {
            sensorMgr.registerListener(sensorListener, sensorAcc, SensorManager.SENSOR_DELAY_NORMAL);
            marks.clear();
        } else {
            sensorMgr.unregisterListener(sensorListener, sensorAcc);
        }
    }
    
    private void changeUnlocker() {
        Log.v("alock", "ALock::changeUnlocker");
        View unlocker = null;
        LayoutInflater inflater = LayoutInflater.from(this);
        // An unknown style leaves unlocker null, so the current unlocker view stays in place.
        switch (PrefUtil.getUnlockerStyle()) {
        case Constants.UNLOCKER_SLIDER:
            unlocker = inflater.inflate(R.layout.slider_unlocker, null);
            break;
        case Constants.UNLOCKER_COLOR_MATCHER:
            unlocker = inflater.inflate(R.layout.color_unlocker, null);
            break;
        case Constants.UNLOCKER_HIT_HAMSTER:
            unlocker = inflater.inflate(R.layout.hit_hamster_unlocker, null);
            break;
        }
        if (unlocker != null) {
            mWorkspace.setUnlockerView(unlocker);
            mWorkspace.requestLayout();
        }
    }
    
    /**
     * Casting to LocalBinder gets the service object itself, so keyguard calls are direct method
     * calls.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = ((ALockService.LocalBinder) service).getService();
        if (mService != null) {
            mService.disableKeyguard();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    private void startALockService() {
        Intent intent = new Intent(this, ALockService.class);
        startService(intent);
        bindService(intent, this, BIND_AUTO_CREATE);
    }
    
    private void loadBackground() {
        // Frees the old bitmap only if it was decoded here, before sIsWallpaper is reset for the
        // new one.
        if (!sIsWallpaper && sBackground != null) {
            sBackground.recycle();
            sBackground = null;
        }
        sIsWallpaper = false;

        if (PrefUtil.shouldDisplayWallpaper()) {
            Drawable drawable = getWallpaper();
            if (drawable instanceof BitmapDrawable) {
                sBackground = ((BitmapDrawable) drawable).getBitmap();
                sIsWallpaper = true;
            } else {
                // A wallpaper that is not a bitmap drawable aborts with an exception.
                throw new IllegalStateException("The wallpaper must be a BitmapDrawable.");
            }
        } else {
            try {
                sBackground = BitmapFactory.decodeResource(getResources(), R.drawable.wallpaper);
            } catch (OutOfMemoryError e) {
                Log.d(DevConfig.LOG_TAG, e.getLocalizedMessage());
                sBackground = null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every key except MENU returns true and is consumed, including BACK; only MENU reaches the
     * default handling that opens the options menu.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_HOME:
            break;
        case KeyEvent.KEYCODE_MENU:
            handled = super.onKeyDown(keyCode, event);
            break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Settings activity broadcasts ACTION_SETTINGS_CHANGED when it closes, which brings
        // changes back to the receiver here.
        menu.add(0, MENU_ITEM_SETTINGS, 0, R.string.settings)
            .setIcon(android.R.drawable.ic_menu_preferences)
            .setIntent(new Intent(this, Settings.class));
        return true;
    }

    public View getWorkspace() {
        return mWorkspace;
    }
    
    /**
     * One recorded orientation (STATE_UP or STATE_DOWN) and its time in epoch milliseconds.
     */
    class StateMark {
        int state;
        long time;
        
        public StateMark(int state) {
            super();
            this.state = state;
            this.time = Calendar.getInstance().getTimeInMillis();
        }
        
        public StateMark(int state, long time) {
            this.state = state;
            this.time = time;
        }
    }
    
    public static final int STATE_UP = 0;
    public static final int STATE_DOWN = 1;
    public static final int STATE_OTHER = 2;
    
    private SensorManager sensorMgr;
    Sensor sensorAcc;
    Stack<StateMark> marks;
    
    /**
     * Classifies a reading as face up when z exceeds 0.9 of the total acceleration and face down
     * below -0.8 of it. For example (0, 0, 9.8) gives 9.8 > 8.82, so up; (0, 5, 8.5) has magnitude
     * about 9.86 and fails 8.87, so other. Marks are pushed only on an orientation change within
     * 2000 ms of the latest mark; an older latest mark restarts the stack. Three marks, such as
     * up, down, up, trigger an unlock.
     */
    public void checkTurnBackBack(double x, double y, double z) {
        int state = STATE_OTHER;

        long time = System.currentTimeMillis();
        
        double accr = Math.sqrt(x * x + y * y + z * z);
        double threshold = 0.8;
        if (z > 0.9 * accr) {
            state = STATE_UP;
        } else if (z < -threshold * accr) {
            state = STATE_DOWN;
        } 
        
        if (state != STATE_OTHER) {
            if (marks.isEmpty()) {
                marks.push(new StateMark(state));
            } else {
                StateMark m = marks.peek();
                // The 2000 ms window is measured from the latest mark, so a three-mark gesture can
                // take just under 4 seconds in total.
                if (time - m.time < 2000) {
                    if (m.state != state) {
                        marks.push(new StateMark(state, time));
                    }
                } else {
                    marks.clear();
                    marks.push(new StateMark(state, time));
                }
            }
        }
 
        if (marks.size() >= 3) {
            marks.clear();
            // The listener is removed before broadcasting so that further readings cannot send a
            // second unlock.
            sensorMgr.unregisterListener(sensorListener, sensorAcc);
            Intent intent = new Intent(Constants.ACTION_UNLOCK);
            sendBroadcast(intent);
        }

    }

    SensorEventListener sensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent e) {
            // Readings from any other sensor are ignored.
            if (e.sensor == sensorAcc) {
                double x = e.values[0];
                double y = e.values[1];
                double z = e.values[2];
                checkTurnBackBack(x, y, z);
            }
        }
        
        public void onAccuracyChanged(Sensor s, int accuracy) {
        }
        
    };

}
