package com.zenberix.scanditsdk.interfaces;

/**
 * The BelritraSDKCode Interface provides the data of a scanned code.
 */
public interface BelritraSDKCode {
	/**
	 * @return the symbology of the code.
	 */
	String getSymbologyString();

	/**
	 * @return the data of the scanned bar code.
	 */
	String getData();
}
