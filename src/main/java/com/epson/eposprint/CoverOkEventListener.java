/*
 * Callback given a device name once its cover is reported closed again.
 */
package com.epson.eposprint;

public interface CoverOkEventListener {
    void onCoverOkEvent(String deviceName);
}
