/*
 * Empty marker interface; it declares no methods for implementers.
 */
package org.lorverix.karkoo.free.lock.ui.views;

public interface Unlocker {
}
