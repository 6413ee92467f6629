package com.belritra.base.camera;

import android.content.Context;
import android.hardware.Camera;

/**
 * The device profile for the Galaxy S5, which create() picks by model name.
 */
public class SbGalaxySxProfile extends SbDeviceProfile {

    /**
     * Adds no state of its own; the context is handed to SbDeviceProfile.
     */
    public SbGalaxySxProfile(Context context) {
        super(context);
    }

    /**
     * Keeps the camera's default parameters, as the standard profile does.
     */
    @Override
    public void setupCameraParameters(boolean cameraIsFront,
            Camera.Parameters parameters) {
        // Nothing to do
    }

}
