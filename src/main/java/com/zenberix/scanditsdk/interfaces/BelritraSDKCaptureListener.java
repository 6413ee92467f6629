package com.zenberix.scanditsdk.interfaces;

/**
 * The BelritraSDKCaptureListener Interface gets each image after the engine has processed it.
 */
public interface BelritraSDKCaptureListener {
	/**
	 * @param data the image, its luminance first.
	 * @param width the image's width.
	 * @param height the image's height.
	 */
	void didCaptureImage(byte[] data, int width, int height);
}
