package com.mirivo.api.linea;

import com.mirivo.api.universalreader.UniversalReaderException;

/**
 * Error returned by the Linea Pro device: the device's error code with its description.
 */
public class LineaProException extends UniversalReaderException {

    private static final long serialVersionUID = 1L;

    /**
     * Create new exception from the device's error code.
     *
     * @param errorCode The error code returned by the device.
     */
    public LineaProException(int errorCode) {
        super(errorCode);
    }
}
