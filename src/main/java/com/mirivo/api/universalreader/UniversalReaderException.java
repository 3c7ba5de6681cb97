/*
 * Signals reader failures as an IOException that also carries an integer error code. The int
 * constructor keeps the code and builds the exception message from it through the private
 * getDescription lookup. The other two constructors set the code to 0, so callers reading
 * getErrorCode cannot tell them apart from an exception built with code 0.
 */
package com.mirivo.api.universalreader;

import java.io.IOException;

public class UniversalReaderException extends IOException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the code passed to the int constructor, or 0 for the other constructors, and
	 * getErrorCode returns it unchanged.
	 */
	private int mErrorCode;
	
	public UniversalReaderException() {
		mErrorCode = 0;
	}
	
	public UniversalReaderException(String message) {
		super(message);
		mErrorCode = 0;
	}
	
	/**
	 * The message comes from the table below, so code 17 gives "No barcode read" and -8 gives
	 * "Mifare invalid key".
	 */
	public UniversalReaderException(int errorCode) {
		super(getDescription(errorCode));
		mErrorCode = errorCode;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	/**
	 * Codes 0, 1 to 6, 16 to 19 and -1 to -14 each map to fixed text.
	 */
	private static String getDescription(int errorCode) {
		String message;
		
		switch (errorCode) {
		
		case 1:
			message = "Invalid command code";
			break;
		
		case 2:
			message = "Command not permitted";
			break;
		
		case 3:
			message = "Card error";
			break;
		
		case 4:
			message = "Syntax error";
			break;
		
		case 5:
			message = "No response from device";
			break;
		
		case 6:
			message = "No data available";
			break;
			
		case 16:
			message = "Barcode reader communication error";
			break;
			
		case 17:
			message = "No barcode read";
			break;
			
		case 18:
			message = "Barcode reader invalid command";
			break;
			
		case 19:
			message = "Barcode reader not present";
			break;
			
		case -1:
			message = "Mifare timeout error";
			break;
			
		case -2:
			message = "Mifare collision error";
			break;
			
		case -3:
			message = "Mifare parity error";
			break;
			
		case -4:
			message = "Mifare frame error";
			break;
			
		case -5:
			message = "Mifare CRC error";
			break;
			
		case -6:
			message = "Mifare FIFO overflow";
			break;
			
		case -7:
			message = "Mifare EEPROM error";
			break;
			
		case -8:
			message = "Mifare invalid key";
			break;
			
		case -9:
			message = "Mifare generic error";
			break;
			
		case -10:
			message = "Mifare authentication error";
			break;
			
		case -11:
			message = "Mifare code error";
			break;
			
		case -12:
			message = "Mifare bit count error";
			break;
			
		case -13:
			message = "Mifare access error";
			break;
			
		case -14:
			message = "Mifare value error";
			break;
			
		case 0:
			message = "Operation sucessful";
			break;
			
		// Any other code, for example 7, still yields a message that embeds the number.
		default:
			message = "Unspecify error code " + errorCode;
			break;
		}
		
		return message;
	}
}
