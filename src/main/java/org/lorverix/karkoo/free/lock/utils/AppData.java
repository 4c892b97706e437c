/*
 * Lazily creates one shared instance that makes sure an appData directory exists in the app's
 * private file storage, then hands out paths beneath it.
 */
package org.lorverix.karkoo.free.lock.utils;

import android.content.Context;

import java.io.File;

public class AppData {
    
    private static AppData gInstance;
    
    /**
     * The first call's Context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static AppData getInstance(Context c) {
        if(gInstance == null) {
            gInstance = new AppData(c);
        }
        return gInstance;
    }
    
    Context context;
    String dataPath;
    
    private AppData(Context context) {
        this.context = context;
        
        try {
            // data directory
            File basedirectory = context.getFileStreamPath("appData");
            if(!basedirectory.exists()) {
                basedirectory.mkdirs();
            }
            
            this.dataPath = basedirectory.getAbsolutePath();
        } catch(Exception e) {
            Logger.debug("failed to load configuration.");
        }
    }
    
    /**
     * Only joins the names into a path; the named folder is not created here.
     */
    public String getDataPath(String folderName) {
        return dataPath + File.separator + folderName;
    }
}
