/*
 * Both logging methods have empty bodies, so calls record nothing.
 */
package org.lorverix.karkoo.free.lock.utils;

/**
 * log utility.
 * 
 */
public class Logger {

    public static void debug(String msg) {
    }

    public static void error(String msg, Exception e) {
    }
}
