/*
 * Single-method callback given the name of a device that is reported online.
 */
package com.epson.eposprint;

public interface OnlineEventListener {
    void onOnlineEvent(String deviceName);
}
