/*
 * Keeps one shared list of colour themes, each holding three bitmap slots, and gives drawing code
 * the bitmaps of the selected theme. Construction loads the built-in themes from drawable
 * resources, then scans the themes folder under the app data path for subfolders with a properties
 * file, then restores the selection by matching the saved "DefaultTheme" title. switchLeft and
 * switchRight cycle the selection with wraparound, save the new title and notify the single
 * listener. Once startRegisterReceiver has run, a broadcast copies three image files into a new
 * subfolder and writes its properties file; the receiver does not add the theme to the list, so it
 * appears only when loadExternalThemes runs again.
 */
package org.lorverix.karkoo.free.lock.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import org.lorverix.karkoo.free.lock.Constants;
import org.lorverix.karkoo.free.lock.R;
import org.lorverix.karkoo.free.lock.utils.AppData;
import org.lorverix.karkoo.free.lock.utils.Configuration;
import org.lorverix.karkoo.free.lock.utils.Logger;

public class ColorThemeManager {
	/**
	 * Current plugin interface version
	 */
	private static final int VERSION = 1;
	
	/**
	 * Intent for plugin to register itself  
	 */
	private static final String ACTION_THEME_REGISTER = "org.lorverix.karkoo.free.lock.THEME_REGISTER";
	/**
	 * Broadcast when settings are changed
	 */
	public static final String ACTION_SETTINGS_CHANGED = "org.lorverix.karkoo.free.lock.SETTINGS_CHANGED";
	
	/**
	 * Name of the file looked up in each theme subfolder; the receiver writes it and
	 * loadExternalThemes reads it.
	 */
	private static final String THEME_PROPERTY_FILE = "theme.props";
	
	private Context context;
	/**
	 * Themes in load order, built-in first and external after, indexed by currentTheme.
	 */
	private Vector<Theme> themes;
	private String themeLocation;
	/**
	 * Starts at 0, the first built-in theme, and changes only in loadThemes and the two switch
	 * methods.
	 */
	private int currentTheme;
	
	public static interface ThemeChangeListener {
		public void themeChanged();
	}
	/**
	 * Only one listener is held, so a later setter call replaces the earlier one.
	 */
	private ThemeChangeListener listener;
	public void setThemeChangeListener(ThemeChangeListener listener) {
		this.listener = listener;
	}
	
	private static ColorThemeManager gInstance;
	/**
	 * Created on first call; the context passed on later calls is ignored.
	 */
	public static ColorThemeManager getInstance(Context context) {
		if (gInstance == null)
			gInstance = new ColorThemeManager(context);
		return gInstance;
	}
	
	private ColorThemeManager(Context context) {
		// The manager outlives the screen that first asks for it, so it keeps the application.
		this.context = context.getApplicationContext();
		
		// location of installed external themes
		themeLocation = AppData.getInstance(context).getDataPath("themes");
		
		themes = new Vector<Theme>();
		currentTheme = 0;

		// Must run last, because it fills the vector and reads themeLocation set just above.
		loadThemes();
	}
	
	public void startRegisterReceiver() {
		IntentFilter filter = new IntentFilter(ACTION_THEME_REGISTER);
        // Only senders holding Constants.PERMISSION_BROADCAST reach the receiver.
        context.registerReceiver(mBroadcastReceiver, filter,
                Constants.PERMISSION_BROADCAST, null);
	}
	
	/**
	 * index is a slot from 0 to 2, and bitmapID redirects it to the slot that holds a bitmap; for
	 * Spain, getColor(2) maps 2 to 0 and returns the left bitmap.
	 */
	public Bitmap getColor(int index) {
		Theme t = themes.elementAt(currentTheme);
		index = t.bitmapID[index];
		return t.bitmaps[index];
	}
	
	public int getHeight() {
		// Slot 0 is non-null in every theme that gets loaded, so the sizes come from it and the
		// other slots are taken to match.
		return themes.elementAt(currentTheme).bitmaps[0].getHeight();
	}
	
	public int getWidth() {
		return themes.elementAt(currentTheme).bitmaps[0].getWidth();
	}
	
	/**
	 * Matches the three slots in every Theme.
	 */
	public int getColorSize() {
		return 3;
	}
	
	public String getTitle() {
		return themes.elementAt(currentTheme).title;
	}
	
	/**
	 * Compares mapped slots, not pixels; for Spain, isSameBitmap(0, 2) is true because slot 2 maps
	 * to 0.
	 */
	public boolean isSameBitmap(int index1, int index2) {
		Theme t = themes.elementAt(currentTheme);
		index1 = t.bitmapID[index1];
		index2 = t.bitmapID[index2];
		return (index1 == index2);
	}
	
	/**
	 * Wraps from the first theme to the last; with only the four built-in themes, index 0 becomes
	 * 3.
	 */
	public void switchLeft() {
		currentTheme--;
		if (currentTheme < 0)
			currentTheme = themes.size() - 1;
		
		// Saving the title rather than the index keeps the restore correct when external themes
		// are added or removed and indexes shift.
		Configuration c = Configuration.getInstance(context);
		c.setString("DefaultTheme", themes.elementAt(currentTheme).title);
		c.saveConfiguration();
		
		if (listener != null)
			listener.themeChanged();		
	}
	
	/**
	 * Wraps from the last theme back to 0.
	 */
	public void switchRight() {
		currentTheme++;
		if (currentTheme >= themes.size())
			currentTheme = 0;
		
		Configuration c = Configuration.getInstance(context);
		c.setString("DefaultTheme", themes.elementAt(currentTheme).title);
		c.saveConfiguration();	
		
		if (listener != null)
			listener.themeChanged();		
	}
	
	protected void loadSettings() {		
	}

	protected void loadThemes() {
		loadInternalThemes();
		loadExternalThemes();
		
		// An empty or unmatched saved title leaves index 0, and with duplicate titles the first
		// match wins.
		String defaultTitle = Configuration.getInstance(context).getString("DefaultTheme", "");
		if (defaultTitle.equals(""))
			return;
		
		for (int i = 0; i < themes.size(); i++) {
			if (themes.elementAt(i).title.equals(defaultTitle)) {
				currentTheme = i;
				return;
			}
		}
	}

	/**
	 * Spain has only two colours, so its slot 2 stays null and is redirected to slot 0.
	 */
	protected void loadInternalThemes() {
		Resources res = context.getResources();
		
		Theme t = new Theme("Brazil");
		t.bitmaps[0] = BitmapFactory.decodeResource(res, R.drawable.brazil_l);
		t.bitmaps[1] = BitmapFactory.decodeResource(res, R.drawable.brazil_m);
		t.bitmaps[2] = BitmapFactory.decodeResource(res, R.drawable.brazil_r);
		themes.add(t);
		
		t = new Theme("Cote d'Ivoire");		
		t.bitmaps[0] = BitmapFactory.decodeResource(res, R.drawable.cote_d_ivoire_l);
		t.bitmaps[1] = BitmapFactory.decodeResource(res, R.drawable.cote_d_ivoire_m);
		t.bitmaps[2] = BitmapFactory.decodeResource(res, R.drawable.cote_d_ivoire_r);
		themes.add(t);

		t = new Theme("France");		
		t.bitmaps[0] = BitmapFactory.decodeResource(res, R.drawable.france_l);
		t.bitmaps[1] = BitmapFactory.decodeResource(res, R.drawable.france_m);
		t.bitmaps[2] = BitmapFactory.decodeResource(res, R.drawable.france_r);
		themes.add(t);

		t = new Theme("Spain");		
		t.bitmaps[0] = BitmapFactory.decodeResource(res, R.drawable.spain_l);	
		t.bitmaps[1] = BitmapFactory.decodeResource(res, R.drawable.spain_m);
		t.bitmaps[2] = null;
		t.bitmapID[2] = 0;
		themes.add(t);
	}
	
	protected void loadExternalThemes() {
		Logger.debug("loading external themems.");
		if (themeLocation == null) {
			Logger.debug("cannot find theme home.");
			return;
		}
		
		File home = new File(themeLocation);
		if (!home.exists()) {
			Logger.debug("cannot open theme location.");
			return;
		}
		
		// Each entry must be a folder containing the properties file; anything else is skipped.
		String folders[] = home.list();
		Logger.debug("folder count: " + folders.length);
		for (int i = 0; i < folders.length; i++) {
			String path = themeLocation + "/" + folders[i];
			File file = new File(path);
			if (!file.isDirectory()) {
				Logger.debug("ignore file " + folders[i]);
				continue;	
			}
			
			String propPath = path + "/" + THEME_PROPERTY_FILE;
			File fProp = new File(propPath);
			if (!fProp.exists()) {
				Logger.debug("prop file not found under " + folders[i]);
				continue;		
			}
			
			try {
				Properties props = new Properties();
				try (FileInputStream in = new FileInputStream(fProp)) {
					props.load(in);
				}
				// A missing colour key gives null and the equals call below throws, so the folder
				// is skipped by the catch.
				Theme t = new Theme(props.getProperty("title"));
				String leftColor = props.getProperty("color_left");
				String middleColor = props.getProperty("color_middle");
				String rightColor = props.getProperty("color_right");
				
				t.bitmaps[0] = BitmapFactory.decodeFile(path + "/" + leftColor);
				// A middle file named like the left one is not decoded again; slot 1 reuses slot
				// 0.
				if (middleColor.equals(leftColor)) {
					t.bitmaps[1] = null;
					t.bitmapID[1] = 0;
				} else {
					t.bitmaps[1] = BitmapFactory.decodeFile(path + "/" + middleColor);
				}
				
				// If the middle file equals the left, a right file equal to the middle also equals
				// the left, so the first branch handles it and maps slot 2 to 0.
				if (rightColor.equals(leftColor)) {
					t.bitmaps[2] = null;
					t.bitmapID[2] = 0;
				} else if (rightColor.equals(middleColor)) {
					t.bitmaps[2] = null;
					t.bitmapID[2] = 1;
				} else {
				    t.bitmaps[2] = BitmapFactory.decodeFile(path + "/" + rightColor);
				}
				
				// A slot that repeats an earlier colour is null and points at that colour's bitmap.
				if (t.bitmaps[0] == null || t.bitmaps[t.bitmapID[1]] == null || t.bitmaps[t.bitmapID[2]] == null) {
					Logger.debug("theme pictures are invalid for " + t.title);
					continue;
				}
				
				// done
				themes.add(t);
				Logger.debug("theme added " + t.title);
			} catch (Exception e) {
				// Any read, parse or null failure skips only this folder, and the scan goes on.
				Logger.debug("failed to read theme");
				e.printStackTrace();
				continue;	
			}
		}
	}
	
	/**
	 * bitmapID starts as 0, 1, 2, and a loader that leaves a slot null points it at an earlier
	 * slot.
	 */
	public class Theme {
		String title;
		Bitmap bitmaps[];
		int[] bitmapID;
		
		public Theme(String title) {
			this.title = title;
			this.bitmaps = new Bitmap[3]; 
			this.bitmapID = new int[3];
			this.bitmapID[0] = 0;
			this.bitmapID[1] = 1;
			this.bitmapID[2] = 2;
		}
	}

	/**
	 * Checks the version and extras, validates the names, creates the folder, copies the three
	 * files, then writes the properties file.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_THEME_REGISTER.equals(action)) {
				Bundle bundle = intent.getExtras();
				if (bundle == null)
					return;
				
				int ver = bundle.getInt("version");
				// Versions up to VERSION are accepted, and newer ones are refused.
				if (ver > VERSION) {
					Toast.makeText(context, context.getString(R.string.plugin_version_mismatch), Toast.LENGTH_SHORT).show();
					return;
				}
				
				String title = bundle.getString("title");
				String path = bundle.getString("path");			
				String leftColor = bundle.getString("color_left");
				String middleColor = bundle.getString("color_middle");	
				String rightColor = bundle.getString("color_right");
				
				// All five extras are required.
				if (title == null || path == null || leftColor == null || middleColor == null || rightColor == null) {
					Toast.makeText(context, context.getString(R.string.plugin_file_not_found), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// title becomes the folder name, so isThemeFolder refuses titles with separators
				// or "..", and each colour must be a bare file name.
				File dir = new File(themeLocation + "/" + title);
				if (!isThemeFolder(dir) || !isPlainFileName(leftColor)
						|| !isPlainFileName(middleColor) || !isPlainFileName(rightColor)) {
					Toast.makeText(context, context.getString(R.string.plugin_fail_to_install), Toast.LENGTH_SHORT).show();
					return;
				}
				// Creates the themes folder if absent; mkdir fails when the title's folder already
				// exists, so the same title cannot be installed twice.
				dir.getParentFile().mkdirs();
				if (!dir.mkdir()) {
					Toast.makeText(context, context.getString(R.string.plugin_fail_to_install), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// copy the files
		    	boolean copied = copyFile(path + File.separator + leftColor, themeLocation + "/" + title);
		    	
		    	// copyFile runs before "&& copied", so all three copies are tried even after an
		    	// earlier failure.
		    	copied = copyFile(path + File.separator + middleColor, themeLocation + "/" + title) && copied;
		    	
		    	if (!copyFile(path + File.separator + rightColor, themeLocation + "/" + title) || !copied) {
		    		Toast.makeText(context, context.getString(R.string.plugin_fail_to_install), Toast.LENGTH_SHORT).show();		    		
		    		return;
		    	}
		    	
		    	// The properties file is written last, and loadExternalThemes skips folders
		    	// without it, so a failed copy never produces a loadable theme.
		    	try {
		    		Properties props = new Properties();
		    		props.put("title", title);
		    		props.put("color_left", leftColor);
		    		props.put("color_middle", middleColor);
		    		props.put("color_right", rightColor);
		    		
		    		File fProp = new File(dir, THEME_PROPERTY_FILE);
		    		try (FileOutputStream out = new FileOutputStream(fProp)) {
		    			props.store(out, "");
		    		}
		    	} catch (Exception e) {
		    		Toast.makeText(context, context.getString(R.string.plugin_fail_to_install), Toast.LENGTH_SHORT).show();
		    		return;
		    	}
		    	
		    	Toast.makeText(context, context.getString(R.string.plugin_install_done), Toast.LENGTH_SHORT).show();
			}
	   }
	};
	
	/**
	 * True only when the canonical parent of dir equals the canonical themes folder; an
	 * IOException counts as false.
	 */
	private boolean isThemeFolder(File dir) {
		try {
			File base = new File(themeLocation).getCanonicalFile();
			File parent = dir.getCanonicalFile().getParentFile();
			return base.equals(parent);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * File.getName keeps only the last path part, so "a/b.png" gives "b.png" and is refused, as
	 * are "", "." and "..".
	 */
	private static boolean isPlainFileName(String name) {
		return name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	/**
	 * Copies into destDir under the source's last name, 4096 bytes at a time; on IOException it
	 * deletes the partial copy and returns false.
	 */
	static boolean copyFile(String source, String destDir) {
		File file = new File(source);
		String fname = file.getName();
		File destFile = new File(destDir + File.separator + fname);
		
		try (FileInputStream fis = new FileInputStream(file);
				FileOutputStream fos = new FileOutputStream(destFile)) {
			byte[] buf = new byte[4096];
			int len;
			while((len=fis.read(buf))>0){
				fos.write(buf,0,len);
			}
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			
			destFile.delete();
		}
		
		return false;
	}
}
