package com.zenberix.scanditsdk.interfaces;

import java.util.List;

/**
 * The BelritraSDKScanSession Interface is passed to various callbacks to allow getting information
 * about the current session.
 */

public interface BelritraSDKScanSession {

	/**
	 * @return all codes that were decoded during this or previous scans (depending on
	 * the code caching duration).
	 */
	List<BelritraSDKCode> getAllCodes();
	
	/**
	 * @return All codes decoded in the latest frame. It can be empty
	 * if no code could be decoded. This is a subset of the result of getAllCodes().
	 */
	List<BelritraSDKCode> getNewlyDecodedCodes();

	/**
	 * Request that scanning stops.
	 */
	void stopScanning();
	
	/**
	 * Request that scanning pauses.
	 */
	void pauseScanning();
	
	/**
	 * Resets the session, clearing all stored codes, so that all previously found codes
	 * are new.
	 */
	void clear();
}
