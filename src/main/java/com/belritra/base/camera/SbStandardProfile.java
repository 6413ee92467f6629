/*
 * Profile for devices without a dedicated subclass; it only passes the torch, continuous and macro
 * flags from create to the base class and leaves camera parameters untouched.
 */
package com.belritra.base.camera;

import android.content.Context;
import android.hardware.Camera;

public class SbStandardProfile extends SbDeviceProfile {

    public SbStandardProfile(Context context, boolean disableTorch,
            boolean disableContinuous, boolean disableMacro) {
        super(context, disableTorch, disableContinuous, disableMacro);
    }

    @Override
    public void setupCameraParameters(boolean cameraIsFront,
            Camera.Parameters parameters) {
        // Nothing to do
    }

}
