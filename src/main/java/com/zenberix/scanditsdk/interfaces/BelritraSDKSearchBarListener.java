package com.zenberix.scanditsdk.interfaces;

/**
 * The BelritraSDKSearchBarListener Interface is told of entries made in the search bar.
 */
public interface BelritraSDKSearchBarListener {
	/**
	 * Called with the text of the search bar when its button is clicked.
	 */
	void didEnter(String entry);
}
