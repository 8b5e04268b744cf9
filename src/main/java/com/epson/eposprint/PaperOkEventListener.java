/*
 * Single-method callback given the name of a device whose paper is reported OK.
 */
package com.epson.eposprint;

public interface PaperOkEventListener {
    void onPaperOkEvent(String deviceName);
}
