/*
 * Single-method callback given the name of a device whose battery is OK again.
 */
package com.epson.eposprint;

public interface BatteryOkEventListener {
    void onBatteryOkEvent(String deviceName);
}
