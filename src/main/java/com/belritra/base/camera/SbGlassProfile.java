/*
 * Profile for Glass devices: it turns off focus on areas during continuous focus, pins the preview
 * frame rate and switches to a high-density resolution strategy.
 */
package com.belritra.base.camera;

import android.content.Context;
import android.hardware.Camera;

import com.belritra.base.camera.resolution.SbHighDensityResolutionStrategy;
import com.belritra.base.camera.resolution.SbResolutionStrategy;

/**
 * A device profile for the Google Glass, which uses the
 * @link SbHighDensityResolutionStrategy as default strategy.
 */
public class SbGlassProfile extends SbDeviceProfile {

    public SbGlassProfile(Context context) {
        super(context);

        mSupportsFocusOnAreaDuringContinuous = false;
    }

    @Override
    public void setupCameraParameters(boolean cameraIsFront,
            Camera.Parameters parameters) {
        // Frame rates in this API are scaled by 1000, so both bounds fix the preview at 30 fps;
        // the cameraIsFront argument is ignored.
        parameters.setPreviewFpsRange(30000, 30000);
    }

    @Override
    public SbResolutionStrategy createDefaultResolutionStrategy() {
        return new SbHighDensityResolutionStrategy();
    }

}
