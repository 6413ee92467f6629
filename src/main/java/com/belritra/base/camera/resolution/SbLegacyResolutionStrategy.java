package com.belritra.base.camera.resolution;

/**
 * Prefers the preview size closest to 640 x 480.
 */
public class SbLegacyResolutionStrategy extends SbResolutionStrategy {

    public SbLegacyResolutionStrategy() {
        // Target of 640 * 480 = 307,200 pixels. Only the pixel count is compared.
        super(640, 480);
    }
}
