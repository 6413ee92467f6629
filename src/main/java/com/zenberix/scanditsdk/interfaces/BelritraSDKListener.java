package com.zenberix.scanditsdk.interfaces;

/**
 * The BelritraSDKListener Interface is told of scanned codes and manual searches, on the main
 * thread.
 */
public interface BelritraSDKListener {
	/**
	 * Called with the first code newly decoded in a frame.
	 */
	void didScanBarcode(String barcode, String symbology);

	/**
	 * Called with the text of the search bar when its button is clicked.
	 */
	void didManualSearch(String entry);
}
