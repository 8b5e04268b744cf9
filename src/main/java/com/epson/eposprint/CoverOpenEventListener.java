/*
 * Single-method callback given the name of a device whose cover is reported open.
 */
package com.epson.eposprint;

public interface CoverOpenEventListener {
    void onCoverOpenEvent(String deviceName);
}
