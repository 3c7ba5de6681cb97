package com.mirivo.api.linea;

import java.nio.charset.StandardCharsets;

/**
 * Linea Pro device information.
 */
public class LineaProInformation {
    /**
     * The device name.
     */
    private String mName;
    /**
     * The device model.
     */
    private String mModel;
    /**
     * The firmware version.
     */
    private String mVersion;
    /**
     * The device serial number.
     */
    private String mSerialNumber;

    /**
     * Hidden constructor.
     *
     * @param data The name, model, version and serial number in ASCII, separated by zero bytes.
     */
    LineaProInformation(byte[] data) {
        String[] fields = new String(data, StandardCharsets.US_ASCII).split("\0");
        mName = fields[0];
        mModel = fields[1];
        mVersion = fields[2];
        mSerialNumber = fields[3];
    }

    /**
     * Gets the device name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the device model.
     */
    public String getModel() {
        return mModel;
    }

    /**
     * Gets the firmware version.
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Gets the device serial number.
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }
}
