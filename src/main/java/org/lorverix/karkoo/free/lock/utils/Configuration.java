/*
 * Keeps string settings in one shared Properties object, read from and written to config.ini in a
 * config directory in private file storage, using the Properties XML format. The constructor finds
 * the file and loads it once. The typed getters and setters then work only on the in-memory copy,
 * so changes last only once saveConfiguration is called.
 */
package org.lorverix.karkoo.free.lock.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class Configuration {
    
    private static Configuration gInstance;
    
    public static Configuration getInstance(Context c) {
        if(gInstance == null) {
            gInstance = new Configuration(c);
        }
        return gInstance;
    }
    
    Context context;
    String configFile;
    
    Properties props;
    
    private Configuration(Context context) {
        this.context = context;
        
        try {
            // configuration file.
            File basedirectory = context.getFileStreamPath("config");
            if(!basedirectory.exists()) {
                basedirectory.mkdirs();
            }
            
            this.configFile = basedirectory.getAbsolutePath() + File.separator + "config.ini";
        } catch(Exception e) {
            Logger.debug("failed to load configuration.");
        }
        
        props = new Properties();
        
        loadConfiguration();
    }
    
    public int getInteger(String name) {
        return getInteger(name, 0);
    }
    
    /**
     * The value is parsed without trimming, so "12" gives 12, while " 12", "abc" or a missing key
     * give defaultValue.
     */
    public int getInteger(String name, int defaultValue) {
        Object obj = props.get(name);
        if(obj != null) {
            try {
                return Integer.parseInt((String)obj);
            } catch(Exception e) {
                // fall back to the default value
            }
        }
        return defaultValue;
    }
    
    /**
     * Like the setters, this changes only memory until the next save.
     */
    public void removeItem(String key) {
        props.remove(key);
    }
    
    public String getString(String name) {
        return getString(name, "");
    }
    
    public String getString(String name, String defaultName) {
        Object obj = props.get(name);
        if(obj == null) {
            return defaultName;
        }
        String value = defaultName;
        try {
            value = (String)obj;
        } catch(Exception e) {
            // nop
        }
        return value;
    }
    
    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }
    
    /**
     * Only the exact string "1" reads as true, which is what setBoolean writes; any other stored
     * text, such as "true", reads as false.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        Object obj = props.get(name);
        if(obj == null) {
            return defaultValue;
        } else {
            return "1".equals(obj);
        }
    }
    
    public void setInteger(String name, int value) {
        props.put(name, "" + value);
    }
    
    public void setString(String name, String value) {
        props.put(name, value);
    }
    
    public void setBoolean(String name, boolean value) {
        props.put(name, value ? "1" : "0");
    }

    /**
     * Entries from the file are added over the current ones instead of replacing the whole set. A
     * missing file leaves props as it was.
     */
    public void loadConfiguration() {
        try {
            FileInputStream fis = new FileInputStream(configFile);
            props.loadFromXML(fis);
        } catch(Exception e) {
            Logger.debug("failed to load configuration.");
        }
    }
    
    /**
     * Overwrites the whole file with every current entry, so a removed key leaves the disk only
     * when this runs.
     */
    public void saveConfiguration() {
        try {
            FileOutputStream fos = new FileOutputStream(configFile);
            props.storeToXML(fos, "Koala Go Configuration");
            fos.close();
        } catch(Exception e) {
            Logger.debug("failed to save configuration.");
            e.printStackTrace();
        }
    }
}
