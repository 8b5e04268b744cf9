/*
 * Callback given a device name and the device's new battery status value.
 */
package com.epson.eposprint;

public interface BatteryStatusChangeEventListener {
    void onBatteryStatusChangeEvent(String deviceName, int status);
}
