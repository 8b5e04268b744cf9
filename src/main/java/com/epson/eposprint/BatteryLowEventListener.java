/*
 * Single-method callback given the name of a device reporting low battery.
 */
package com.epson.eposprint;

public interface BatteryLowEventListener {
    void onBatteryLowEvent(String deviceName);
}
