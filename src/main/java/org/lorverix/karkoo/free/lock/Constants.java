package org.lorverix.karkoo.free.lock;

public class Constants {
	/**
	 * Unlocker style ids, 0 to 2; each value must stay distinct.
	 */
	public static final int UNLOCKER_SLIDER = 0;
	public static final int UNLOCKER_COLOR_MATCHER = 1;
	public static final int UNLOCKER_HIT_HAMSTER = 2;
	
	public static final String ACTION_UNLOCK = "org.lorverix.karkoo.free.lock.UNLOCK";
	/**
	 * Platform broadcast action, unlike the app-owned actions around it.
	 */
	public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	public static final String ACTION_SETTINGS_CHANGED = "org.lorverix.karkoo.free.lock.SETTINGS_CHANGED";
	
	public static final String EXTRA_REPLY_SMS = "reply_sms";
	
	/**
	 * Signature permission that a sender of the app-owned actions and of theme plugins must hold.
	 */
	public static final String PERMISSION_BROADCAST = "org.lorverix.karkoo.free.lock.permission.BROADCAST";
}
