/*
 * Preference screen that notes whether any of six settings was changed and, when it is destroyed,
 * sends ACTION_SETTINGS_CHANGED so the lock screen re-reads them. PrefUtil.cacheOldValue is called
 * before any change listener is attached.
 */
package org.lorverix.karkoo.free.lock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.lorverix.karkoo.free.lock.Constants;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.utils.PrefUtil;

public class Settings extends PreferenceActivity {
    
    /**
     * Once set, it stays true even if a value is changed back.
     */
    private boolean mSettingsChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.alock_settings);
        
        Preference.OnPreferenceChangeListener l = new Preference.OnPreferenceChangeListener() {
            // Returning true lets every change be saved; the listener only records that one
            // happened.
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mSettingsChanged = true;
                return true;
            }
        };
        
        PrefUtil.cacheOldValue();
        
        Preference autoLockPref = findPreference(PrefUtil.P_AUTO_LOCK);
        autoLockPref.setOnPreferenceChangeListener(l);
        
        Preference useWallpaperPref = findPreference(PrefUtil.P_DISPLAY_WALLPAPER);
        useWallpaperPref.setOnPreferenceChangeListener(l);
        
        Preference showBatteryPref = findPreference(PrefUtil.P_SHOW_BATTERY_WHEN_CHARGING);
        showBatteryPref.setOnPreferenceChangeListener(l);
        
        Preference unlockerPref = findPreference(PrefUtil.P_UNLOCKER_STYLE);
        unlockerPref.setOnPreferenceChangeListener(l);
        
        Preference rolloverPref = findPreference(PrefUtil.P_ROLLOVER_TO_UNLOCK);
        rolloverPref.setOnPreferenceChangeListener(l);
        
        Preference unlockSoundOnPref = findPreference(PrefUtil.P_UNLOCK_SOUND_ON);
        unlockSoundOnPref.setOnPreferenceChangeListener(l);
    }
    
    @Override
    protected void onDestroy() {
        // At most one broadcast is sent, and only if some tracked setting changed.
        if (mSettingsChanged) {
            Intent intent = new Intent(Constants.ACTION_SETTINGS_CHANGED);
            sendBroadcast(intent);
        }
        super.onDestroy();
    }

}
