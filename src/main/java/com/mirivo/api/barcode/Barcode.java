package com.mirivo.api.barcode;

import java.nio.charset.StandardCharsets;

/**
 * Barcode read by the device.
 */
public class Barcode {
    /**
     * The barcode type.
     */
    private int mType;
    /**
     * The barcode text.
     */
    private String mDataString;

    /**
     * Hidden constructor.
     *
     * @param type       The barcode type.
     * @param dataString The barcode text.
     */
    private Barcode(int type, String dataString) {
        mType = type;
        mDataString = dataString;
    }

    /**
     * Parse received data.
     *
     * @param data The barcode event data: first byte the barcode type, the rest the barcode text.
     * @return New barcode object.
     */
    public static Barcode parse(byte[] data) {
        return new Barcode(data[0] & 0xFF, new String(data, 1, data.length - 1, StandardCharsets.US_ASCII));
    }

    /**
     * Gets the barcode type.
     */
    public int getType() {
        return mType;
    }

    /**
     * Gets the barcode text.
     */
    public String getDataString() {
        return mDataString;
    }
}
