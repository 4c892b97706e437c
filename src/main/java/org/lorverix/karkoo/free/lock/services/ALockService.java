/*
 * Puts up the ALock screen whenever the screen turns off: a runtime receiver checks that no call
 * is in progress and that the auto-lock preference is on (it defaults to on), then launches the
 * ALock activity through a PendingIntent. The service also owns one KeyguardLock plus a flag
 * recording whether it has disabled the system keyguard. Bound clients get the service instance
 * through LocalBinder and call disableKeyguard or reenableKeyguard on it. onDestroy unregisters
 * the receiver and restores the keyguard.
 */
package org.lorverix.karkoo.free.lock.services;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.lorverix.karkoo.free.lock.ui.ALock;
import org.lorverix.karkoo.free.lock.ui.views.ColorThemeManager;
import org.lorverix.karkoo.free.lock.utils.PrefUtil;

public class ALockService extends Service {
	private BroadcastReceiver screenoffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("alock", "screen off");
			TelephonyManager telM = (TelephonyManager)ALockService.this.getSystemService(Context.TELEPHONY_SERVICE);
			// A screen that goes dark during a ringing or active call does not trigger the lock.
			if (telM.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(context);
				// A missing preference counts as true, so auto-lock stays on until a user turns it
				// off.
				if (pref.getBoolean(PrefUtil.P_AUTO_LOCK, true)) {
					startALock();
				}
			}

		}
	};
	
	private void registerIntentReceivers() {
		IntentFilter screenoff = new IntentFilter(
				Intent.ACTION_SCREEN_OFF);
		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(screenoffReceiver, screenoff);
	}
	
	private void startALock() {
		Log.v("alock", "starting alock");
		Intent i = new Intent(this, ALock.class);
    	PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
    	try {
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			Log.e(this.getClass().toString(), e.getMessage(), e);
		}
	}
	
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private boolean mKeyguardDisabled;//whether the keyguard is currently disabled.

	@Override
	public void onCreate() {
		super.onCreate();
		registerIntentReceivers();
		ColorThemeManager.getInstance(this).startRegisterReceiver();
		
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        mKeyguardLock = keyguardManager.newKeyguardLock("ALock");
        // Starts false because the new lock has not disabled anything yet.
        mKeyguardDisabled = false;
	}
	
	@Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // If the keyguard was disabled, re-enable and disable it again.
        if (mKeyguardDisabled) {
            reenableKeyguard();
            disableKeyguard();
        }
    }
	
	public void disableKeyguard() {
        // The flag check makes repeated calls no-ops, so the flag stays in step with the real
        // keyguard state.
        if (!mKeyguardDisabled && mKeyguardLock != null) {
            mKeyguardLock.disableKeyguard();
            mKeyguardDisabled = true;
        }
    }

    public void reenableKeyguard() {
        // Only a lock that this service disabled is re-enabled.
        if (mKeyguardDisabled && mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardDisabled = false;
        }
    }
    
    public class LocalBinder extends Binder {
        public ALockService getService() {
            return ALockService.this;
        }
    }
    
    private final IBinder mBinder = new LocalBinder();
    
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenoffReceiver);
		// A disabled keyguard must not outlive the service that disabled it.
		reenableKeyguard();
		super.onDestroy();
	}
}
