package com.epson.eposprint;

import java.nio.charset.StandardCharsets;

public class Builder {
    static {
        try {
            System.loadLibrary("epos2");
        }
        catch(NoClassDefFoundError e) {
        }
    }

    /* Builder Native Function Methods, 0 on success as in Print */
    private native int eposCreateBuilder(long[] handle);
    private native int eposAddText(long handle, byte[] data);

    /* native buffer, handed to the library by Print.sendData */
    long mBuilderHandle = 0;

    /**
     * throws: EposException.
     * description: constructor, creates an empty native buffer.
     * param: none.
     * return: none.
     */
    public Builder() throws EposException {
        int errStatus;

        long[] pBuilderHandle = {0};
        errStatus = eposCreateBuilder(pBuilderHandle);
        if (0 != errStatus) {
            throw new EposException(errStatus);
        }
        mBuilderHandle = pBuilderHandle[0];
    }

    /**
     * throws: EposException.
     * description: append text, encoded as UTF-8, to the print data.
     * param: data
     * return: none.
     */
    public void addText(String data) throws EposException {
        int errStatus;

        if (null == data) {
            throw new EposException(1);
        }

        errStatus = eposAddText(mBuilderHandle, data.getBytes(StandardCharsets.UTF_8));
        if (0 != errStatus) {
            throw new EposException(errStatus);
        }
    }
}
