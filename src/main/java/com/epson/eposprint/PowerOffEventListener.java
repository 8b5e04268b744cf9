/*
 * Callback given a device name; PrintTest expects it after the printer's links drop.
 */
package com.epson.eposprint;

public interface PowerOffEventListener {
    void onPowerOffEvent(String deviceName);
}
