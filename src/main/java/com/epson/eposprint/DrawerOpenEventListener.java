/*
 * Single-method callback given the name of a device whose drawer is reported open.
 */
package com.epson.eposprint;

public interface DrawerOpenEventListener {
    void onDrawerOpenEvent(String deviceName);
}
