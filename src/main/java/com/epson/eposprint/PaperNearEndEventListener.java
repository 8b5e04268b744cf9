/*
 * Single-method callback given the name of a device whose paper is nearly out.
 */
package com.epson.eposprint;

public interface PaperNearEndEventListener {
    void onPaperNearEndEvent(String deviceName);
}
