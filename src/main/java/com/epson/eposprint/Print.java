package com.epson.eposprint;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.epson.epsonio.SupportUsb;

import java.io.File;
import java.util.concurrent.TimeoutException;

public class Print {
    static {
        try {
            // All native methods below depend on this library. Only NoClassDefFoundError is
            // swallowed here; any other error from loading propagates out of class initialization.
            System.loadLibrary("epos2");
        }
        catch(NoClassDefFoundError e) {
        }
    }

    /* Open ePOS-Print API Native Function Methods */
    /**
     * Each int-returning native call returns 0 on success. Any other value is the error status
     * that the public methods wrap in an EposException.
     */
    private native int eposOpenPrinter(long[] handle, int type, String deviceName, int enabled, int interval, Object context, int timeout, boolean connect);
    private native int eposClosePrinter(long handle);
    private native int eposBeginTransaction(long handle);
    private native int eposEndTransaction(long handle);
    private native int eposSendData(long handle, long builder, int timeout, int[] code, int[] status);
    private native void eposSetEventCallback(long handle);
    private native void eposSetAVDInfo();
    private native int eposSetDBFilePath(String directory);
    private native int eposReadLogSettings(String directory, String model, String version, String os, String osVersion, String device, String memory, String diskCapacity);
    private native int eposEventLog(String deviceName, String method, int event);
    private native int eposEventLog(String deviceName, String method, int event, int id, int category);
    private native int eposGetStatus(long handle, int[] status, int[] battery);

    /* Open ePOS-Print EventListener Methods */
    private StatusChangeEventListener   mStatusChangeEventListener;
    private OnlineEventListener         mOnlineEventListener;
    private OfflineEventListener        mOfflineEventListener;
    private PowerOffEventListener       mPowerOffEventListener;
    private CoverOkEventListener        mCoverOkEventListener;
    private CoverOpenEventListener      mCoverOpenEventListener;
    private PaperOkEventListener        mPaperOkEventListener;
    private PaperNearEndEventListener   mPaperNearEndEventListener;
    private PaperEndEventListener       mPaperEndEventListener;
    private DrawerClosedEventListener   mDrawerClosedEventListener;
    private DrawerOpenEventListener     mDrawerOpenEventListener;
    private BatteryLowEventListener     mBatteryLowEventListener;
    private BatteryOkEventListener      mBatteryOkEventListener;
    private BatteryStatusChangeEventListener mBatteryStatusChangeEventListener;

    /* Open ePOS-Print EventListener Trigger Methods */
    private void onStatusChange(String deviceName, int status) {
        // The listener runs first and the log entry is written after it. A failure while logging
        // is swallowed so it never reaches the caller of the trigger. With no listener set,
        // nothing is called or logged.
        if (null != mStatusChangeEventListener) {
            mStatusChangeEventListener.onStatusChangeEvent(deviceName, status);
            try {
                // The listener's hash code, in hex, stands in the method slot of the log, e.g.
                // hashCode 255 is logged as "ff". This overload also records category 1 and the
                // reported status.
                eposEventLog(deviceName, Integer.toHexString(mStatusChangeEventListener.hashCode()), ON_STATUS_CHANGE, 1, status);
            }
            catch (Exception e) {
            }
        }
    }

    private void onOnline(String deviceName) {
        if (null != mOnlineEventListener) {
            mOnlineEventListener.onOnlineEvent(deviceName);
            try {
                eposEventLog(deviceName, Integer.toHexString(mOnlineEventListener.hashCode()), ON_ONLINE);
            }
            catch (Exception e) {
            }
        }
    }

    private void onOffline(String deviceName) {
        if (null != mOfflineEventListener) {
            mOfflineEventListener.onOfflineEvent(deviceName);
            try {
                eposEventLog(deviceName, Integer.toHexString(mOfflineEventListener.hashCode()), ON_OFFLINE);
            }
            catch (Exception e) {
            }
        }
    }

    private void onPowerOff(String deviceName) {
        if (null != mPowerOffEventListener) {
            mPowerOffEventListener.onPowerOffEvent(deviceName);
            try {
                eposEventLog(deviceName, Integer.toHexString(mPowerOffEventListener.hashCode()), ON_POWER_OFF);
            }
            catch (Exception e) {
            }
        }
    }

    private void onCoverOk(String deviceName) {
        if (null != mCoverOkEventListener) {
            mCoverOkEventListener.onCoverOkEvent(deviceName);
            try {
                eposEventLog(deviceName, Integer.toHexString(mCoverOkEventListener.hashCode()), ON_COVER_OK);
            }
            catch (Exception e) {
            }
        }
    }

    private void onCoverOpen(String deviceName) {
        if (null != mCoverOpenEventListener) {
            mCoverOpenEventListener.onCoverOpenEvent(deviceName);
            try {
                eposEventLog(deviceName, Integer.toHexString(mCoverOpenEventListener.hashCode()), ON_COVER_OPEN);
            }
            catch (Exception e) {
            }
        }
    }

    private void onPaperOk(String deviceName) {
        if (null != mPaperOkEventListener) {
            mPaperOkEventListener.onPaperOkEvent(deviceName);
            try {
                eposEventLog(deviceName, Integer.toHexString(mPaperOkEventListener.hashCode()), ON_PAPER_OK);
            }
            catch (Exception e) {
            }
        }
    }

    private void onPaperNearEnd(String deviceName) {
        if (null != mPaperNearEndEventListener) {
            mPaperNearEndEventListener.onPaperNearEndEvent(deviceName);
            try {
                eposEventLog(deviceName, Integer.toHexString(mPaperNearEndEventListener.hashCode()), ON_PAPER_NEAR_END);
            }
            catch (Exception e) {
            }
        }
    }

    private void onPaperEnd(String deviceName) {
        if (null != mPaperEndEventListener) {
            mPaperEndEventListener.onPaperEndEvent(deviceName);
            try {
                eposEventLog(deviceName, Integer.toHexString(mPaperEndEventListener.hashCode()), ON_PAPER_END);
            }
            catch (Exception e) {
            }
        }
    }

    private void onDrawerClosed(String deviceName) {
        if (null != mDrawerClosedEventListener) {
            mDrawerClosedEventListener.onDrawerClosedEvent(deviceName);
            try {
                eposEventLog(deviceName, Integer.toHexString(mDrawerClosedEventListener.hashCode()), ON_DRAWER_CLOSED);
            }
            catch (Exception e) {
            }
        }
    }

    private void onDrawerOpen(String deviceName) {
        if (null != mDrawerOpenEventListener) {
            mDrawerOpenEventListener.onDrawerOpenEvent(deviceName);
            try {
                eposEventLog(deviceName, Integer.toHexString(mDrawerOpenEventListener.hashCode()), ON_DRAWER_OPEN);
            }
            catch (Exception e) {
            }
        }
    }

    private void onBatteryLow(String deviceName) {
        if (null != mBatteryLowEventListener) {
            mBatteryLowEventListener.onBatteryLowEvent(deviceName);
            try {
                eposEventLog(deviceName, Integer.toHexString(mBatteryLowEventListener.hashCode()), ON_BATTERY_LOW);
            }
            catch (Exception e) {
            }
        }
    }

    private void onBatteryOk(String deviceName) {
        if (null != mBatteryOkEventListener) {
            mBatteryOkEventListener.onBatteryOkEvent(deviceName);
            try {
                eposEventLog(deviceName, Integer.toHexString(mBatteryOkEventListener.hashCode()), ON_BATTERY_OK);
            }
            catch (Exception e) {
            }
        }
    }

    private void onBatteryStatusChange(String deviceName, int status) {
        if (null != mBatteryStatusChangeEventListener) {
            mBatteryStatusChangeEventListener.onBatteryStatusChangeEvent(deviceName, status);
            try {
                // Like onStatusChange, this logs category 1 with the status.
                eposEventLog(deviceName, Integer.toHexString(mBatteryStatusChangeEventListener.hashCode()), ON_BATTERY_STATUS_CHANGE, 1, status);
            }
            catch (Exception e) {
            }
        }
    }

    /* Open ePOS-Print EventListener ID */
    private static final int ON_STATUS_CHANGE         = 0;
    private static final int ON_ONLINE                = 1;
    private static final int ON_OFFLINE               = 2;
    private static final int ON_POWER_OFF             = 3;
    private static final int ON_COVER_OK              = 4;
    private static final int ON_COVER_OPEN            = 5;
    private static final int ON_PAPER_OK              = 6;
    private static final int ON_PAPER_NEAR_END        = 7;
    private static final int ON_PAPER_END             = 8;
    private static final int ON_DRAWER_CLOSED         = 9;
    private static final int ON_DRAWER_OPEN           = 10;
    private static final int ON_BATTERY_LOW           = 11;
    private static final int ON_BATTERY_OK            = 12;
    private static final int ON_BATTERY_STATUS_CHANGE = 13;

    /* Open ePOS-Print Value */
    private long mPrinterHandle = 0;
    /**
     * Set only by Print(Context), so it stays null after the no-argument constructor. openPrinter
     * then refuses USB devices.
     */
    private Context mContext    = null;

    /* Open Bool Value */
    public static final int TRUE  = 1;
    public static final int FALSE = 0;

    /* Open Const Value(Parameter) */
    public static final int PARAM_UNSPECIFIED = -1;
    /**
     * PARAM_DEFAULT is the value the short openPrinter overloads pass for enabled, interval and
     * timeout.
     */
    public static final int PARAM_DEFAULT     = -2;

    /* Open Const Value(Status) */
    /**
     * Status values are single bits and may be combined. Test them with a bitwise AND, e.g. 8 | 32
     * = 40 means offline with the cover open.
     */
    public static final int ST_NO_RESPONSE          = 1;        // Response undetectable
    public static final int ST_PRINT_SUCCESS        = 2;        // Print success
    public static final int ST_DRAWER_KICK          = 4;        // Drawer kick-out connector pin 3 is HIGH
    public static final int ST_BATTERY_OFFLINE      = 4;        // Offline by battery voltage error
    public static final int ST_OFF_LINE             = 8;        // Offline status
    public static final int ST_COVER_OPEN           = 32;       // Cover is open
    public static final int ST_PAPER_FEED           = 64;       // Paper feed switch feeding paper
    public static final int ST_WAIT_ON_LINE         = 256;      // Waiting for online recovery
    public static final int ST_PANEL_SWITCH         = 512;      // Panel switch is ON
    public static final int ST_MECHANICAL_ERR       = 1024;     // Mechanical error generated
    public static final int ST_AUTOCUTTER_ERR       = 2048;     // Auto cutter error generated
    public static final int ST_UNRECOVER_ERR        = 8192;
    public static final int ST_AUTORECOVER_ERR      = 16384;    // Auto recoverable error generated
    public static final int ST_RECEIPT_NEAR_END     = 131072;   // No end detector 2 paper near-end
    public static final int ST_RECEIPT_END          = 524288;   // No end detector 2 paper end
    public static final int ST_BUZZER               = 16777216; // Buzzer currently sounding
    public static final int ST_HEAD_OVERHEAT        = 268435456;
    public static final int ST_MOTOR_OVERHEAT       = 536870912;
    public static final int ST_BATTERY_OVERHEAT     = 1073741824;
    public static final int ST_WRONG_PAPER          = 4096;     // Wrong paper

    /**
     * Passed as the type argument of eposOpenPrinter. USB also needs SupportUsb and a context.
     */
    public static final int DEVTYPE_TCP       = 0;
    public static final int DEVTYPE_BLUETOOTH = 1;
    public static final int DEVTYPE_USB       = 2;

    /**
     * description: constructor, sets emulator info when running on an emulator.
     * param: none.
     * return:none.
     */
    public Print() {
        super();
        // An emulator is recognised only by an exact match on one of these product names. Any
        // other product is treated as a device.
        boolean isAVD = TextUtils.equals(Build.PRODUCT, "sdk")
                      || TextUtils.equals(Build.PRODUCT, "google_sdk")
                      || TextUtils.equals(Build.PRODUCT, "sdk_phone_armv7")
                      || TextUtils.equals(Build.PRODUCT, "sdk_google_phone_armv7");

        /* set avd info */
        if (isAVD) {
            eposSetAVDInfo();
        }
    }

    /**
     * description: constructor, also sets up logging with the given context.
     * param: context
     * return: none.
     */
    public Print(Context context) {
        // this() already runs the emulator check, so on an emulator eposSetAVDInfo is called
        // twice, once there and once below.
        this();
        String directory;
        String model;
        String os;
        String osVersion;
        String device;
        long totalRamSize;
        long freeRamSize;
        long freeStorageSize;
        String memory;
        String diskCapacity;
        boolean isAVD;

        // The directory stays empty when there is no context. A null from getExternalFilesDir
        // makes toString throw, which lands in the catch and also leaves it empty.
        directory = "";

        /* get log directory */
        try {
            if (null != context) {
                directory = context.getExternalFilesDir(null).toString();
            }
        } catch (Exception e) {
            directory = "";
        }

        model = "ePOS-Print SDK for Android";
        os = "Android";
        osVersion = Build.VERSION.RELEASE;
        device = Build.MODEL;

        /* get total ram size */
        totalRamSize = getTotalMemorySize(Environment.getDataDirectory());

        /* get free ram size */
        freeRamSize = getFreeMemorySize(Environment.getDataDirectory());

        /* get free storage size */
        freeStorageSize = 0;
        // Free storage stays 0 without a context. A null external directory throws inside
        // getFreeMemorySize and is caught here.
        if (null != context) {
            try {
                freeStorageSize = getFreeMemorySize(context.getExternalFilesDir(null));
            } catch (Exception e) {
                freeStorageSize = 0;
            }
        }

        /* set ram size */
        memory = String.format("%d/%d", freeRamSize, totalRamSize);

        /* set disk size */
        diskCapacity = String.format("%d", freeStorageSize);

        /* is avd */
        isAVD = TextUtils.equals(Build.PRODUCT, "sdk")
                  || TextUtils.equals(Build.PRODUCT, "google_sdk")
                  || TextUtils.equals(Build.PRODUCT, "sdk_phone_armv7")
                  || TextUtils.equals(Build.PRODUCT, "sdk_google_phone_armv7");
        /* read log settings */
        try {
            // memory is "free/total" in bytes, e.g. "1000/4000", and diskCapacity a single number
            // such as "500". A size that failed to read appears as -1.
            eposReadLogSettings(directory, model, "1.9.0", os, osVersion, device, memory, diskCapacity);
        } catch (Exception e) {
        }

        // Every step above swallows its own failure, so construction always completes and the
        // context is stored even when logging could not be set up.
        mContext = context;

        /* set avd info */
        if (isAVD) {
            eposSetAVDInfo();
        }

        try {
            // Uses the same directory as the log settings, which may be empty.
            eposSetDBFilePath(directory);
        } catch (Exception e) {
        }
    }

    /**
     * throws: Throwable.
     * description: collect resources.
     * param: none.
     * return: none.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // The handle is closed in finally, so it is released even if super.finalize throws.
            // The close result is ignored.
            super.finalize();
        } catch (TimeoutException e) {
        } finally {
            /* close printer handle. */
            if (0L != mPrinterHandle) {
                eposClosePrinter(mPrinterHandle);
                // Reset to 0 so a later close of the same handle cannot happen.
                mPrinterHandle = 0L;
            }
        }
    }

    /**
     * throws: EposException.
     * description: overload open printer.
     * This function is provided to reduce the amount of code required for function execution.
     * Instead, it uses default values for the parameters of openPrinter (int, java.lang.String, int, int)
     * parameters: device type, device name
     * return: none.
     */
    public void openPrinter(int deviceType, String deviceName) throws EposException {
        openPrinter(deviceType, deviceName, PARAM_DEFAULT, PARAM_DEFAULT);
    }

    /**
     * throws: EposException.
     * description: overload open printer.
     * This function is provided to reduce the amount of code required for function execution.
     * Instead, it uses default values for the parameters of openPrinter (int, java.lang.String, int, int,int)
     * A timeout error is reported as error status 2.
     * parameters: device type, device name, enabled, interval
     * return: none.
     */
    public void openPrinter(int deviceType, String deviceName, int enabled, int interval) throws EposException {
        try {
            openPrinter(deviceType, deviceName, enabled, interval, PARAM_DEFAULT);
        }
        catch (EposException e) {
            // In this overload status 4 is reported as 2. Any other status is rethrown as a new
            // exception carrying the same value.
            if (e.getErrorStatus() == 4) {
                throw new EposException(2);
            }
            else {
                throw new EposException(e.getErrorStatus());
            }
        }

        return;
    }

    /**
     * throws: EposException.
     * description: this function will open a specified printer.
     * parameters: device type, device name, enabled, interval, timeout
     * return: none.
     */
    public void openPrinter(int deviceType, String deviceName, int enabled, int interval, int timeout) throws EposException {
        int errStatus;
        boolean connect = true;

        // A null name fails with status 1 before any native call.
        if (null == deviceName) {
            throw new EposException(1);
        }

        // One handle per object. Opening again without closing first fails with status 6.
        if (0 != mPrinterHandle) {
            /* illegal resource */
            throw new EposException(6);
        }

        // USB needs platform support (status 1 otherwise) and a context from Print(Context)
        // (status 6 otherwise).
        if (DEVTYPE_USB == deviceType) {
            if (!SupportUsb.isSupport()) {
                throw new EposException(1);
            }
            if (null == mContext) {
                throw new EposException(6);
            }
        }

        // The native call writes the new handle into element 0.
        long[] pPrinterHandle = {0};
        // connect is always true here.
        errStatus =  eposOpenPrinter(pPrinterHandle, deviceType, deviceName, enabled, interval, mContext, timeout, connect);
        if (0 != errStatus) {
            /* open failed */
            throw new EposException(errStatus);
        }
        // Stored only after success, so a failed open leaves the object unopened and a retry is
        // allowed.
        mPrinterHandle = pPrinterHandle[0];
        // Hands this object to the library, whose status monitor calls the triggers above.
        eposSetEventCallback(mPrinterHandle);

        return;
    }

    /**
     * throws: EposException.
     * description: close printer resource.
     * parameters: null.
     * return: null.
     */
    public void closePrinter() throws EposException {
        int errStatus;

        // Closing an unopened object fails with status 6.
        if (0 == mPrinterHandle) {
            /* operation failed resource was not get. */
            throw new EposException(6);
        }

        errStatus =  eposClosePrinter(mPrinterHandle);
        if (0 != errStatus) {
            /* close failed */
            throw new EposException(errStatus);
        }
        // Cleared only on success. After a failed close the handle is kept, so close can be
        // retried and finalize will try again.
        mPrinterHandle = 0;

        return;
    }

    /**
     * throws: EposException.
     * description: connect printer.
     * param: none.
     * return: none.
     */
    public void beginTransaction() throws EposException {
        int errStatus;

        // Requires an open handle. The same check guards endTransaction and getStatus.
        if (0 == mPrinterHandle) {
            /* operation failed resource was not get. */
            throw new EposException(6);
        }

        errStatus =  eposBeginTransaction(mPrinterHandle);
        if (0 != errStatus) {
            /* begin transaction failed */
            throw new EposException(errStatus);
        }

        return;
    }

    /**
     * throws: EposException.
     * description: disconnect printer.
     * param: none.
     * return: none.
     */
    public void endTransaction() throws EposException {
        int errStatus;

        if (0 == mPrinterHandle) {
            /* operation failed resource was not get. */
            throw new EposException(6);
        }

        errStatus =  eposEndTransaction(mPrinterHandle);
        if (0 != errStatus) {
            /* end transaction failed */
            throw new EposException(errStatus);
        }

        return;
    }

    /**
     * throws: EposException.
     * description: send the print data that the builder holds, and wait up to timeout ms for
     * the printer's status.
     * param: builder, timeout, status
     * return: none.
     */
    public void sendData(Builder builder, int timeout, int[] status) throws EposException {
        int errStatus;
        int[] readStatus = {0};

        // A null builder or a null or empty status array fails with status 1 before the handle
        // is checked.
        if (null == builder) {
            throw new EposException(1);
        }
        if (null == status || 0 == status.length) {
            throw new EposException(1);
        }

        if (0 == mPrinterHandle) {
            /* operation failed resource was not get */
            throw new EposException(6);
        }

        // status gets the printer's status, also when the printer is offline.
        errStatus =  eposSendData(mPrinterHandle, builder.mBuilderHandle, timeout, readStatus, status);
        if (0 != errStatus) {
            /* send data failed */
            throw new EposException(errStatus);
        }

        return;
    }

    /**
     * throws: EposException.
     * description: get status from printer.
     * param: status, battery
     * return: none.
     */
    public void getStatus(int[] status, int[] battery) throws EposException {
        int errStatus;

        // Both arrays must have at least one element for the native call to fill. A null or empty
        // array fails with status 1 before the handle is checked.
        if (null == status || 0 == status.length) {
            throw new EposException(1);
        }
        if (null == battery || 0 == battery.length) {
            throw new EposException(1);
        }

        if (0 == mPrinterHandle) {
            /* operation failed resource was not get */
            throw new EposException(6);
        }

        errStatus =  eposGetStatus(mPrinterHandle, status, battery);
        if (0 != errStatus) {
            /* get status failed */
            throw new EposException(errStatus);
        }

        return;
    }

    /**
     * description: set callback to receive status.
     * observer
     * param: listener
     * return: null
     */
    public void setStatusChangeEventCallback(StatusChangeEventListener listener) {
        // Each setter replaces any earlier listener for that event. Passing null turns the event
        // off: the trigger then neither calls nor logs.
        mStatusChangeEventListener = listener;
    }

    public void setOnlineEventCallback(OnlineEventListener listener) {
        mOnlineEventListener = listener;
    }

    public void setOfflineEventCallback(OfflineEventListener listener) {
        mOfflineEventListener = listener;
    }

    public void setPowerOffEventCallback(PowerOffEventListener listener) {
        mPowerOffEventListener = listener;
    }

    public void setCoverOkEventCallback(CoverOkEventListener listener) {
        mCoverOkEventListener = listener;
    }

    public void setCoverOpenEventCallback(CoverOpenEventListener listener) {
        mCoverOpenEventListener = listener;
    }

    public void setPaperOkEventCallback(PaperOkEventListener listener) {
        mPaperOkEventListener = listener;
    }

    public void setPaperNearEndEventCallback(PaperNearEndEventListener listener) {
        mPaperNearEndEventListener = listener;
    }

    public void setPaperEndEventCallback(PaperEndEventListener listener) {
        mPaperEndEventListener = listener;
    }

    public void setDrawerClosedEventCallback(DrawerClosedEventListener listener) {
        mDrawerClosedEventListener = listener;
    }

    public void setDrawerOpenEventCallback(DrawerOpenEventListener listener) {
        mDrawerOpenEventListener = listener;
    }

    public void setBatteryLowEventCallback(BatteryLowEventListener listener) {
        mBatteryLowEventListener = listener;
    }

    public void setBatteryOkEventCallback(BatteryOkEventListener listener) {
        mBatteryOkEventListener = listener;
    }

    public void setBatteryStatusChangeEventCallback(BatteryStatusChangeEventListener listener) {
        mBatteryStatusChangeEventListener = listener;
    }

    /**
     * description: get total space of the partition holding the file, -1 on error.
     * param: File
     * return: long
     */
    private static long getTotalMemorySize(File item) {
        long memorySize;

        memorySize = 0;
        try {
            // Returns 0 when the path names no partition. -1 marks an illegal argument.
            memorySize = item.getTotalSpace();
        } catch (IllegalArgumentException e) {
            memorySize = -1;
        }

        return memorySize;
    }

    /**
     * description: get free space of the partition holding the file, -1 on error.
     * param: File
     * return: long
     */
    private static long getFreeMemorySize(File item) {
        long memorySize;

        memorySize = 0;
        try {
            // Same rule as getTotalMemorySize: 0 for no partition, -1 on an illegal argument.
            memorySize = item.getFreeSpace();
        } catch (IllegalArgumentException e) {
            memorySize = -1;
        }

        return memorySize;
    }
}
