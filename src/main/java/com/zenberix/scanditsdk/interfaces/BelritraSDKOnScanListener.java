package com.zenberix.scanditsdk.interfaces;

/**
 * The BelritraSDKOnScanListener Interface is told of each frame in which new codes were decoded.
 */
public interface BelritraSDKOnScanListener {
	/**
	 * Called on the engine thread with the session that holds the new codes.
	 */
	void didScan(BelritraSDKScanSession session);
}
