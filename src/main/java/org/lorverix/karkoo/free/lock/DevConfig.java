/*
 * Holds the tag string shared by the app's log calls.
 */
package org.lorverix.karkoo.free.lock;

public class DevConfig {
	public static final String LOG_TAG = "ALock";
}
