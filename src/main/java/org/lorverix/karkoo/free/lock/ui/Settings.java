package org.lorverix.karkoo.free.lock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.utils.PrefUtil;

public class Settings extends PreferenceActivity {
    
    private boolean mSettingsChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.alock_settings);
        
        Preference.OnPreferenceChangeListener l = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mSettingsChanged = true;
                return true;
            }
        };
        
        PrefUtil.cacheOldValue();
        
        Preference autoLockPref = findPreference("pref.auto.lock");
        autoLockPref.setOnPreferenceChangeListener(l);
        
        Preference useWallpaperPref = findPreference("pref.display.wallpaper");
        useWallpaperPref.setOnPreferenceChangeListener(l);
        
        Preference showBatteryPref = findPreference("pref.show.battery.when.charging");
        showBatteryPref.setOnPreferenceChangeListener(l);
        
        Preference unlockerPref = findPreference("pref.unlocker.style");
        unlockerPref.setOnPreferenceChangeListener(l);
        
        Preference rolloverPref = findPreference("pref.roll.over.to.unlock");
        rolloverPref.setOnPreferenceChangeListener(l);
        
        Preference unlockSoundOnPref = findPreference("pref.unlock.sound.on");
        unlockSoundOnPref.setOnPreferenceChangeListener(l);
    }
    
    @Override
    protected void onDestroy() {
        if (mSettingsChanged) {
            Intent intent = new Intent("org.lorverix.karkoo.free.lock.SETTINGS_CHANGED");
            sendBroadcast(intent);
        }
        super.onDestroy();
    }

}
