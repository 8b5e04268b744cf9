/*
 * Single-method callback given the name of a device whose drawer is reported closed.
 */
package com.epson.eposprint;

public interface DrawerClosedEventListener {
    void onDrawerClosedEvent(String deviceName);
}
