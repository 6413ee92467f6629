package com.zenberix.scanditsdk.interfaces;

import android.graphics.Bitmap;

/**
 * The BelritraSDKOverlay Interface is the user interface drawn over the camera preview: the
 * viewfinder, the indicator of a scanned code, the torch and camera buttons, the search bar and
 * the scan feedback.
 */
public interface BelritraSDKOverlay {

	/**
	 * Shows or removes the search bar at the top (never in the legacy UI).
	 */
	void showSearchBar(boolean visible);

	/**
	 * Adds a listener that gets each entry made in the search bar.
	 */
	void addSearchBarListener(BelritraSDKSearchBarListener listener);

	/**
	 * Deprecated, has no effect.
	 */
	void showTitleBar(boolean visible);

	/**
	 * Deprecated, has no effect.
	 */
	void showToolBar(boolean visible);

	/**
	 * Deprecated, has no effect.
	 */
	void showMostLikelyBarcodeUIElement(boolean visible);

	/**
	 * Hides the code indicator and empties the search bar.
	 */
	void resetGUI();

	/**
	 * Deprecated, has no effect.
	 */
	void setInfoBannerY(float y);

	/**
	 * Moves the logo by the given offsets in pixels, for portrait and landscape.
	 */
	void setLogoOffsets(int portraitXOffset, int portraitYOffset,
			int landscapeXOffset, int landscapeYOffset);

	/**
	 * Sets the viewfinder's size as fractions of the view, in every orientation.
	 */
	void setViewfinderDimension(float width, float height);

	/**
	 * Sets the viewfinder's size as fractions of the view, for portrait and landscape.
	 */
	void setViewfinderDimension(float portraitWidth, float portraitHeight,
			float landscapeWidth, float landscapeHeight);

	/**
	 * Shows or hides the viewfinder and the code indicator.
	 */
	void drawViewfinder(boolean visible);

	/**
	 * Deprecated, has no effect.
	 */
	void drawViewfinderTextHook(boolean visible);

	/**
	 * Switches the beep on a scan on or off.
	 */
	void setBeepEnabled(boolean enabled);

	/**
	 * Switches the vibration on a scan on or off.
	 */
	void setVibrateEnabled(boolean enabled);

	/**
	 * Shows the torch button where the camera has a torch, or never.
	 */
	void setTorchEnabled(boolean visible);

	/**
	 * Deprecated: use setTorchOnImage(Bitmap, Bitmap).
	 */
	void setTorchOnImage(Bitmap image);

	/**
	 * Sets the torch button's images while the torch is on.
	 */
	void setTorchOnImage(Bitmap image, Bitmap imageHighlighted);

	/**
	 * Deprecated: use setTorchOffImage(Bitmap, Bitmap).
	 */
	void setTorchOffImage(Bitmap image);

	/**
	 * Sets the torch button's images while the torch is off.
	 */
	void setTorchOffImage(Bitmap image, Bitmap imageHighlighted);

	/**
	 * Places the torch button: position as fractions of the view, size in dp.
	 */
	void setTorchButtonPosition(float relativeX, float relativeY, int width, int height);

	/**
	 * 0 hides the camera switch button, 1 shows it on tablets, 2 always (with two cameras).
	 */
	void setCameraSwitchVisibility(int visibility);

	/**
	 * Sets the camera switch button's images.
	 */
	void setCameraSwitchImage(Bitmap normalImage, Bitmap pressedImage);

	/**
	 * Places the camera switch button: position as fractions of the view from its right edge,
	 * size in dp.
	 */
	void setCameraSwitchButtonPosition(float invertedRelativeX, float relativeY, int width, int height);

	/**
	 * Deprecated, has no effect.
	 */
	void setTextForInitialScanScreenState(String text);

	/**
	 * Deprecated, has no effect.
	 */
	void setTextForBarcodePresenceDetected(String text);

	/**
	 * Deprecated, has no effect.
	 */
	void setTextForBarcodeDecodingInProgress(String text);

	/**
	 * Sets the hint shown in the empty search bar.
	 */
	void setSearchBarPlaceholderText(String text);

	/**
	 * Sets the search bar's input type.
	 */
	void setSearchBarKeyboardType(int keyboardType);

	/**
	 * Deprecated, has no effect.
	 */
	void setTextForMostLikelyBarcodeUIElement(String text);

	/**
	 * Deprecated, has no effect.
	 */
	void setTextIfNoBarcodeWasRecognized(String text);

	/**
	 * Deprecated, has no effect.
	 */
	void setTextToSuggestManualEntry(String text);

	/**
	 * Deprecated, has no effect.
	 */
	void setTitleMessage(String text);

	/**
	 * Deprecated, has no effect.
	 */
	void setLeftButtonCaption(String text);

	/**
	 * Deprecated, has no effect.
	 */
	void setLeftButtonCaptionWhenKeypadVisible(String text);

	/**
	 * Deprecated, has no effect.
	 */
	void setRightButtonCaption(String text);

	/**
	 * Deprecated, has no effect.
	 */
	void setRightButtonCaptionWhenKeypadVisible(String text);

	/**
	 * Sets the viewfinder's colour, components in 0..1.
	 */
	void setViewfinderColor(float red, float green, float blue);

	/**
	 * Sets the colour that shows a decoded code, components in 0..1.
	 */
	void setViewfinderDecodedColor(float red, float green, float blue);

	/**
	 * Adds a listener for scanned codes and manual searches.
	 */
	void addListener(BelritraSDKListener listener);

	/**
	 * Removes a listener added with addListener.
	 */
	void removeListener(BelritraSDKListener listener);

	/**
	 * Removes every listener added with addListener.
	 */
	void removeAllListenes();
}
