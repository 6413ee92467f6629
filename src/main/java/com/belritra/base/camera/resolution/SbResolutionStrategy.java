package com.belritra.base.camera.resolution;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

/**
 * Picks the preview size: the supported one whose pixel count is closest to the strategy's
 * target.
 */
public abstract class SbResolutionStrategy {

    private final int mTargetPixels;

    SbResolutionStrategy(int targetWidth, int targetHeight) {
        mTargetPixels = targetWidth * targetHeight;
    }

    /**
     * Returns {width, height} of a supported preview size, or the current one when the camera
     * lists none.
     */
    public int[] getResolution(Context context, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        if (sizes != null) {
            // Starts at the maximum so the first listed size is taken at once. The comparison is
            // strict, so on a tie the earlier size is kept.
            long bestDistance = Long.MAX_VALUE;
            for (Camera.Size size : sizes) {
                // Widened to long before multiplying, so large sizes cannot overflow. For example,
                // 1280x720 against the 640x480 target gives 921600 - 307200 = 614400.
                long distance = Math.abs((long) size.width * size.height - mTargetPixels);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = size;
                }
            }
        }

        return new int[] { best.width, best.height };
    }
}
