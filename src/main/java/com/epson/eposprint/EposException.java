package com.epson.eposprint;

public class EposException extends Exception {
    /* error status returned by the native library */
    private int mErrorStatus;

    /**
     * description: constructor.
     * param: error status, never 0.
     * return: none.
     */
    public EposException(int errorStatus) {
        super("error status " + errorStatus);
        mErrorStatus = errorStatus;
    }

    /**
     * description: get the error status.
     * param: none.
     * return: error status.
     */
    public int getErrorStatus() {
        return mErrorStatus;
    }
}
