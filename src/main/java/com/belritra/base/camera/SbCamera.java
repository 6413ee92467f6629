/*
 * Wraps the legacy android.hardware.Camera so callers can open, configure and release one device
 * and receive NV21 preview frames through a pool of reusable callback buffers. initialize must run
 * before start. start picks a camera by the preferred facing and then runs one setup chain:
 * profile parameters, preview size from the current resolution strategy, focus modes, torch, zoom,
 * surface, orientation, buffers and finally startPreview. Torch wishes, zoom targets and a focus
 * event that arrives before a surface exists are kept in fields and applied on that chain or when
 * a surface is attached. Listeners are held weakly and hear when the camera is set up, resized or
 * released.
 */
package com.belritra.base.camera;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.belritra.base.camera.resolution.SbHighDensityResolutionStrategy;
import com.belritra.base.camera.resolution.SbLegacyResolutionStrategy;
import com.belritra.base.camera.resolution.SbResolutionStrategy;
import com.belritra.base.system.SbSystemUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SbCamera {

    public enum CameraFacing {
        BACK,
        FRONT
    }

    /**
     * SWITCHING_ON and SWITCHING_OFF only record a wish: on every setup pass initTorch turns
     * SWITCHING_ON into ON and every other state into OFF.
     */
    public enum TorchState {
        ON,
        OFF,
        SWITCHING_ON,
        SWITCHING_OFF
    }

    /**
     * With one buffer the camera has nowhere to write the next frame until the caller hands the
     * previous one back through reuseCallbackBuffer.
     */
    private static final int NUMBER_OF_PREVIEW_BUFFERS_HIGH_END = 2;
    private static final int NUMBER_OF_PREVIEW_BUFFERS_LOW_END = 1;

    /**
     * Null while no camera is open; the methods that touch the device check it first, and
     * isRunning reports it.
     */
    private Camera mCamera = null;

    private SbDeviceProfile mDeviceProfile;
    /**
     * Survives the private stop(false) used by restart, so the reopened camera is attached to the
     * same surface; while it is null, focus events are parked in mPendingFocusEvent.
     */
    private SurfaceHolder mPreviewSurface = null;

    /**
     * The pool is kept across restarts and rebuilt only when needsBufferAllocation finds a
     * different count or buffer size.
     */
    private ArrayList<byte[]> mVideoBuffers = new ArrayList<byte[]>();
    private CameraFacing mPreferredFacing = CameraFacing.BACK;
    /**
     * The preferred facing is what callers ask for; the actual facing is what start managed to
     * open, and it is what listeners are told.
     */
    private CameraFacing mActualFacing = CameraFacing.BACK;

    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;

    private int mSupportedFocusBitMask = 0;
    private boolean mHasMacroMode = false;

    private SbResolutionStrategy mResolutionStrategy = null;
    /**
     * The flash mode the profile reports for torch use; FLASH_MODE_OFF here means no usable torch,
     * which is what hasTorch tests.
     */
    private String mTorchMode = Parameters.FLASH_MODE_OFF;
    private TorchState mTorchState = TorchState.OFF;

    private int mMaxZoom = 0;
    /**
     * Each zoom setter clears the other target, so at most one of these is non-zero, and initZoom
     * reapplies it on every start once mMaxZoom is known.
     */
    private int mTargetAbsoluteZoom = 0;
    private float mTargetRelativeZoom = 0;
    private SbFocusEvent mPendingFocusEvent = null;

    private Camera.PreviewCallback mPreviewCallback;

    /**
     * Weak references let a collected listener drop out of notification without being removed;
     * notifying and adding lock the set.
     */
    private HashSet<WeakReference<SbCameraListener>> mListeners = new HashSet<WeakReference<SbCameraListener>>();

    private int mNumBuffers;

    public SbCamera() {
    }

    public void removeAllListeners() {
        mListeners.clear();
    }

    /**
     * Must run before start, because start and the setup chain read the profile, the resolution
     * strategy and the preview callback stored here.
     */
    public void initialize(SbDeviceProfile deviceProfile,
            Camera.PreviewCallback previewCallback) {
        mDeviceProfile = deviceProfile;
        mResolutionStrategy = deviceProfile.createDefaultResolutionStrategy();
        mPreviewCallback = previewCallback;
    }

    public boolean isRunning() {
        return mCamera != null;
    }

    /**
     * Does nothing while a camera is open. A negative id from the profile marks a camera as
     * absent. Opening order: the front camera if it is preferred and present, else the back
     * camera, else the front camera, else Camera.open() with no id, which is recorded as
     * back-facing.
     */
    public void start(Context context) throws Exception {
        if (mCamera == null) {
            // The buffer count is fixed for each start so needsBufferAllocation can compare the
            // pool against it.
            mNumBuffers = getNumberOfPreviewBuffers(context);

            if (mPreferredFacing == CameraFacing.FRONT
                    && mDeviceProfile.getFrontCamera() >= 0) {
                mCamera = Camera.open(mDeviceProfile.getFrontCamera());
                mActualFacing = CameraFacing.FRONT;
            } else if (mDeviceProfile.getBackCamera() >= 0) {
                mCamera = Camera.open(mDeviceProfile.getBackCamera());
                mActualFacing = CameraFacing.BACK;
            } else if (mDeviceProfile.getFrontCamera() >= 0) {
                mCamera = Camera.open(mDeviceProfile.getFrontCamera());
                mActualFacing = CameraFacing.FRONT;
            } else {
                mCamera = Camera.open();
                mActualFacing = CameraFacing.BACK;
            }

            // Camera.open() without an id returns null when the device has no back-facing camera,
            // which is the case reported here.
            if (mCamera == null) {
                throw new Exception("The camera could not be opened.");
            }

            initCameraAfterStart(context);
        }
    }

    /**
     * @return false if the camera could not be opened again.
     */
    public boolean restart(Context context) {
        // stop(false) keeps mPreviewSurface, so start reattaches it during setup; close releases
        // the device and notifies listeners before the reopen.
        stop(false);
        close();

        try {
            start(context);
        } catch (Exception e) {
			e.printStackTrace();
			return false;
        }
        return true;
    }

    public void stop() {
        stop(true);
    }

    /**
     * Stops the preview without releasing the device. The buffered callback is cleared first so no
     * frame callback runs during shutdown. resetPreviewSurface also forgets the stored surface,
     * and on Glass devices detaches it from the camera before the preview stops.
     */
    private void stop(boolean resetPreviewSurface) {
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);

            if (SbDeviceProfile.isGlass(Build.MODEL) && resetPreviewSurface) {
                detachPreviewSurface();
            }

            mCamera.stopPreview();

            if (resetPreviewSurface) {
                mPreviewSurface = null;
            }
        }
    }

    private void detachPreviewSurface() {
        try {
            // Detach the preview surface from the camera.
            mCamera.setPreviewDisplay(null);
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Listeners hear CAMERA_CLOSED only when a camera was actually open; afterwards the device
     * methods do nothing until start runs again.
     */
    public void close() {
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();

            mCamera = null;
            notifyListeners(CAMERA_CLOSED);
        }
    }

    /**
     * Profile defaults are applied first, then each init step writes its own setting into the same
     * Parameters object and pushes it, so later pushes resend earlier settings. Buffers are sized
     * from the preview size just set, and startPreview comes last. If attaching the surface fails,
     * the method returns before the preview starts and listeners are not notified.
     */
    private void initCameraAfterStart(Context context) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();

            mDeviceProfile.setupCameraParameters(false, parameters);

            mCamera.setParameters(parameters);

            initPreviewResolution(parameters, context);

            initFocusControl(parameters);

            initTorch(parameters);

            initZoom(parameters);

            try {
                if (mPreviewSurface != null) {
                    mCamera.setPreviewDisplay(mPreviewSurface);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            int rotation = SbSystemUtils.getDisplayRotation(context);
            setDisplayOrientation(rotation);

            initPreviewCallback(parameters);

            mCamera.startPreview();
            notifyListeners(CAMERA_INITIALIZED);
        }
    }

    /**
     * Asks the active strategy for a width and height and writes them as the preview size;
     * initPreviewCallback later overwrites the width and height fields with the size the
     * parameters report.
     */
    private void initPreviewResolution(Parameters parameters, Context context) {
        int[] resolution = mResolutionStrategy.getResolution(context, mCamera);
        
		// Fall back to VGA resolution on these devices.
		if (SbDeviceProfile.isGalaxyNoteOne(Build.MODEL) || 
			Build.MODEL.equals("VM670")) {
			resolution[0]=640;
			resolution[1]=480;
		} 
		
        parameters.setPreviewSize(resolution[0], resolution[1]);

        mPreviewWidth = resolution[0];
        mPreviewHeight = resolution[1];

        mCamera.setParameters(parameters);
    }

    /**
     * The bit mask and the macro flag both come from the curated list, so modes the profile
     * filters out are reported as unsupported.
     */
    private void initFocusControl(Parameters parameters) {
        List<String> supportedFocusModes = parameters
                .getSupportedFocusModes();
        supportedFocusModes = SbFocusUtils.curateSupportedFocusModes(
                supportedFocusModes, mDeviceProfile);
        mSupportedFocusBitMask = SbFocusUtils
                .getFocusingModeBitMask(supportedFocusModes);

        mHasMacroMode = supportedFocusModes
                .contains(Parameters.FOCUS_MODE_MACRO);
    }

    /**
     * Keeps the torch wish across restarts: ON or SWITCHING_ON switches the flash to the profile's
     * torch mode and settles on ON; other states settle on OFF. Without a torch the state and the
     * flash are left as they are.
     */
    private void initTorch(Parameters parameters) {
        mTorchMode = mDeviceProfile.getFlashModeForTorch(parameters);

        if (hasTorch()) {
            if (mTorchState == TorchState.ON
                    || mTorchState == SbCamera.TorchState.SWITCHING_ON) {
                mTorchState = TorchState.ON;
                parameters.setFlashMode(mTorchMode);
            } else {
                mTorchState = TorchState.OFF;
                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
            }
            mCamera.setParameters(parameters);
        }
    }

    /**
     * A relative target wins when one is set. Example: relative 0.5 with a maximum of 30 gives
     * (int)(0.5 * 30) = 15, while an absolute target of 40 is cut to 30. A result of 0 leaves the
     * zoom untouched.
     */
    private void initZoom(Parameters parameters) {
        if (parameters.isZoomSupported()) {
            mMaxZoom = parameters.getMaxZoom();

            int targetZoom = mTargetAbsoluteZoom;
            if (mTargetRelativeZoom > 0) {
                targetZoom = (int) (mTargetRelativeZoom * mMaxZoom);
            }

            targetZoom = Math.min(mMaxZoom, targetZoom);

            if (targetZoom > 0) {
                parameters.setZoom(targetZoom);
                try {
                    mCamera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads back the size the driver accepted so the fields match the real frames. NV21 uses 12
     * bits per pixel, so a 1280x720 preview needs 1280 * 720 * 12 / 8 = 1,382,400 bytes per
     * buffer.
     */
    private void initPreviewCallback(Parameters parameters) {
        Camera.Size previewSize = parameters.getPreviewSize();
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;

        int bits_per_pixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        int bufSize = previewSize.width
                * previewSize.height * bits_per_pixel / 8;

        if (needsBufferAllocation(bufSize)) {
            mVideoBuffers.clear();
            for (int i = 0; i < mNumBuffers; i++) {
                mVideoBuffers.add(new byte[bufSize]);
            }
        }

        // Runs even when the pool was kept, because a freshly opened camera has no buffers queued.
        resetCallbackBuffers();
    }

    private boolean needsBufferAllocation(int bufSize) {
        if (mVideoBuffers.size() != mNumBuffers) {
            return true;
        }
        for (byte[] buf : mVideoBuffers) {
            if (buf.length != bufSize) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two buffers only on Ice Cream Sandwich or later, on a CPU ABI other than armeabi, and with a
     * per-app memory class of at least 64 MB; every other case gets one.
     */
    private int getNumberOfPreviewBuffers(Context context) {
        int numberOfBuffers = NUMBER_OF_PREVIEW_BUFFERS_LOW_END;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !Build.CPU_ABI.equals("armeabi")) {
            ActivityManager am = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE));
            int memoryClass = am.getMemoryClass();

            if (memoryClass >= 64) {
                numberOfBuffers = NUMBER_OF_PREVIEW_BUFFERS_HIGH_END;
            }
        }

        return numberOfBuffers;
    }

    /**
     * Event codes for notifyListeners; any other code notifies nobody.
     */
    private static final int CAMERA_INITIALIZED = 0;
    private static final int CAMERA_CLOSED = 1;

    /**
     * Listeners whose reference was cleared are skipped; initialization also reports the actual
     * facing and the final preview size.
     */
    private void notifyListeners(int event) {
        synchronized (mListeners) {
            switch (event) {
            case CAMERA_INITIALIZED:
                for (WeakReference<SbCameraListener> listenerRef : mListeners) {
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().didInitializeCamera(mActualFacing,
                                mPreviewWidth, mPreviewHeight);
                    }
                }
                break;
            case CAMERA_CLOSED:
                for (WeakReference<SbCameraListener> listenerRef : mListeners) {
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().didCloseCamera();
                    }
                }
                break;
            }
        }
    }

    /**
     * Duplicates are found by identity against the live references, so adding the same object
     * twice leaves one entry.
     */
    public void addListener(SbCameraListener newListener) {
        synchronized (mListeners) {
            for (WeakReference<SbCameraListener> listenerRef : mListeners) {
                if (listenerRef.get() != null
                        && listenerRef.get() == newListener) {
                    // Already exists.
                    return;
                }
            }
            mListeners.add(new WeakReference<SbCameraListener>(newListener));
        }
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    /**
     * Returns the preferred facing, which can differ from the camera start opened when that camera
     * is missing.
     */
    public CameraFacing getCameraFacing() {
        return mPreferredFacing;
    }

    public void setCameraFacing(CameraFacing facing) {
        mPreferredFacing = facing;
    }

    public void setDisplayOrientation(int rotation) {
        if (mCamera != null) {
            try {
                mCamera.setDisplayOrientation(rotation);
            } catch (RuntimeException e) {
                Log.w("BelritraSDK", "Failed to set display orientation");
            }
        }
    }

    /**
     * Switches between the high-density and legacy strategies; asking for the strategy already in
     * use returns without touching the camera.
     */
    public void setHighResolutionMode(boolean newVal, Context context) {
        if (newVal) {
            // Do nothing if we alread use the high resolution.
            if (mResolutionStrategy != null
                    && mResolutionStrategy instanceof SbHighDensityResolutionStrategy) {
                return;
            }
            mResolutionStrategy = new SbHighDensityResolutionStrategy();
        } else {
            // Do nothing if we already use the low resolution.
            if (mResolutionStrategy != null
                    && mResolutionStrategy instanceof SbLegacyResolutionStrategy) {
                return;
            }
            mResolutionStrategy = new SbLegacyResolutionStrategy();
        }

        // The new resolution applies right away when the camera is open: the preview is stopped,
        // the buffers are resized and the listeners are told of the new preview size.
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            mCamera.stopPreview();
            initPreviewResolution(params, context);
            initPreviewCallback(params);
            mCamera.startPreview();
            notifyListeners(CAMERA_INITIALIZED);
        }
    }

    public int getSupportedFocusBitMask() {
        return mSupportedFocusBitMask;
    }

    public boolean hasTorch() {
        return !mTorchMode.equals(Parameters.FLASH_MODE_OFF);
    }

    public TorchState getTorchState() {
        return mTorchState;
    }

    /**
     * Only records the wish; the flash changes on the next setup pass in initTorch.
     */
    public void setTorchState(TorchState state) {
        mTorchState = state;
    }

    public boolean hasMacroMode() {
        return mHasMacroMode;
    }

    /**
     * Stores the surface even without an open camera so start can attach it later. Returns false
     * only when attaching to an open camera fails; after a successful attach, a focus event parked
     * while no surface existed is replayed.
     */
    public boolean setPreviewSurface(SurfaceHolder previewSurface) {
        mPreviewSurface = previewSurface;

        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(mPreviewSurface);
            } catch (IOException e) {
                Log.e("BelritraSDK", "SbCamera.setPreviewDisplay() failed");
                return false;
            }
            // If an auto focus event is pending, handle the focus event.
            if (mPendingFocusEvent != null) {
                handleAutoFocusEvent(mPendingFocusEvent);
                mPendingFocusEvent = null;
            }
        }
        return true;
    }

    /**
     * Hands a frame buffer back after the preview callback is done with it; while all pool buffers
     * are held by the caller, the camera has no buffer for new frames.
     */
    public void reuseCallbackBuffer(byte[] data) {
        if (mCamera != null) {
            mCamera.addCallbackBuffer(data);
        }
    }

    /**
     * Re-registers the buffered preview callback and queues every pool buffer; setup and
     * resolution changes call this after sizing the pool.
     */
    public void resetCallbackBuffers() {
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);

            for (byte[] buf : mVideoBuffers) {
                mCamera.addCallbackBuffer(buf);
            }
        }
    }

    /**
     * Sets the mode, points focus and metering at one area given in the camera's -1000..1000
     * coordinates with the maximum weight of 1000 where the device supports areas, then starts a
     * one-shot autofocus whose result is ignored. A failure in either call is printed and does not
     * stop the other.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void autoFocusOnArea(String focusMode, Rect area) {
        if (mCamera != null) {
            Parameters params = mCamera.getParameters();

            params.setFocusMode(focusMode);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                List<Camera.Area> areaList = new ArrayList<Camera.Area>();
                Camera.Area focusArea = new Camera.Area(area, 1000);
                areaList.add(focusArea);

                if (params.getMaxNumFocusAreas() > 0) {
                    params.setFocusAreas(areaList);
                }

                if (params.getMaxNumMeteringAreas() > 0) {
                    params.setMeteringAreas(areaList);
                }
            }
            try {
                mCamera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without a surface the event is parked, replacing any earlier parked one, and
     * setPreviewSurface replays it. With a surface, CONTINUOUS and ON_AREA are dispatched and
     * other triggers do nothing.
     */
    public void handleAutoFocusEvent(SbFocusEvent focusEvent) {
        if (mPreviewSurface == null) {
            mPendingFocusEvent = focusEvent;
        } else {
            mPendingFocusEvent = null;

            switch (focusEvent.trigger) {
            case CONTINUOUS:
                continuousAutoFocus(focusEvent.mode);
                break;
            case ON_AREA:
                autoFocusOnArea(focusEvent.mode, focusEvent.area);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Cancels any running one-shot autofocus before writing the new mode and the centred metering
     * area.
     */
    public void continuousAutoFocus(String focusMode) {
        if (mCamera != null) {
            try {
                mCamera.cancelAutoFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Camera.Parameters params = mCamera.getParameters();

            params.setFocusMode(focusMode);

            setupMeteringAndFocusAreasForContinuous(params);

            try {
                mCamera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears any focus area left by autoFocusOnArea and meters on the centre: in the -1000..1000
     * area coordinates, -300..300 covers the middle 30% of each side.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupMeteringAndFocusAreasForContinuous(Parameters params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            List<Camera.Area> areaList = new ArrayList<Camera.Area>();
            Camera.Area meteringArea = new Camera.Area(new Rect(-300, -300,
                    300, 300), 1000);
            areaList.add(meteringArea);

            params.setFocusAreas(null);

            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(areaList);
            }
        }
    }

    /**
     * zoomPercent is a fraction of the maximum: 0.25 with mMaxZoom 40 asks for level 10. With no
     * camera open nothing is applied now, and initZoom uses the stored target on the next start.
     */
    public void setRelativeZoom(float zoomPercent) {
        mTargetRelativeZoom = zoomPercent;
        mTargetAbsoluteZoom = 0;
        changeToZoom((int) (mMaxZoom * zoomPercent));
    }

    public void setAbsoluteZoom(int targetZoom) {
        mTargetAbsoluteZoom = targetZoom;
        mTargetRelativeZoom = 0;
        changeToZoom(targetZoom);
    }

    /**
     * Clamps into 0..mMaxZoom, so -5 becomes 0 and 50 becomes 30 against a maximum of 30.
     */
    private void changeToZoom(int level) {
        if (mCamera != null) {
            int finalZoomLevel = Math.max(0, Math.min(level, mMaxZoom));
            Camera.Parameters params = mCamera.getParameters();
            if (params.isZoomSupported()) {
                params.setZoom(finalZoomLevel);
                try {
                    mCamera.setParameters(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
