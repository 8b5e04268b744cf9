/*
 * Single-method callback given the name of a device that is reported offline.
 */
package com.epson.eposprint;

public interface OfflineEventListener {
    void onOfflineEvent(String deviceName);
}
