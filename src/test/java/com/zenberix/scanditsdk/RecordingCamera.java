package com.zenberix.scanditsdk;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test shadow: records the camera that the code under test opened, and can fail to open one.
 */
@Implements(Camera.class)
public class RecordingCamera extends ShadowCamera {

    /**
     * Public so ScanExampleRunner, in another package, can read it.
     */
    public static Camera sLastOpened;
    static boolean sFailToOpen;

    @Implementation
    protected static Camera open() {
        return record(ShadowCamera.open());
    }

    @Implementation
    protected static Camera open(int cameraId) {
        return record(ShadowCamera.open(cameraId));
    }

    private static Camera record(Camera camera) {
        // The shadow camera is opened before this check, so a failed open leaves sLastOpened at
        // the camera opened before it.
        if (sFailToOpen) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        sLastOpened = camera;
        return camera;
    }
}
