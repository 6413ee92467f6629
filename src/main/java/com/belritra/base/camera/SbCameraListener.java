package com.belritra.base.camera;

/**
 * Is told by SbCamera when a camera has been opened and its preview started, and when it has been
 * closed.
 */
public interface SbCameraListener {

    /**
     * The camera facing the given way runs with a preview of the given size.
     */
    void didInitializeCamera(SbCamera.CameraFacing facing, int previewWidth, int previewHeight);

    /**
     * The camera has been released.
     */
    void didCloseCamera();
}
