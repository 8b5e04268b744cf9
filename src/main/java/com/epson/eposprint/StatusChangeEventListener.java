/*
 * Callback given a device name (the address in PrintTest) and the whole new status word.
 */
package com.epson.eposprint;

public interface StatusChangeEventListener {
    void onStatusChangeEvent(String deviceName, int status);
}
