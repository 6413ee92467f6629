package com.belritra.base.camera.resolution;

/**
 * Prefers the preview size closest to 1280 x 720, for high density codes.
 */
public class SbHighDensityResolutionStrategy extends SbResolutionStrategy {

    public SbHighDensityResolutionStrategy() {
        // Target of 1280 * 720 = 921,600 pixels. Only the pixel count is compared, not the aspect
        // ratio.
        super(1280, 720);
    }
}
