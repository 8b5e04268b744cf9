/*
 * Single-method callback given the name of a device that has run out of paper.
 */
package com.epson.eposprint;

public interface PaperEndEventListener {
    void onPaperEndEvent(String deviceName);
}
