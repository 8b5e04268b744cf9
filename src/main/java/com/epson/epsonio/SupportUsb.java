package com.epson.epsonio;

import android.os.Build;

public class SupportUsb {
    /**
     * description: tells whether the platform has the USB host API (API level 12 and up).
     * param: none.
     * return: true when supported.
     */
    public static boolean isSupport() {
        return Build.VERSION.SDK_INT >= 12;
    }
}
