/*
 * Runs a barcode recognition engine and the camera on one background Android handler thread. Most
 * public methods ending in Async turn a call into a message for EngineHandler, which handles
 * messages one at a time on this thread. The preview callback posts camera frames into the same
 * queue. A frame is decoded, the reader's focus hint goes back to the camera, and the results
 * update a ScanSession before the frame callback, scan listeners and capture listener see them;
 * then the buffer is returned to the camera. initializeAsync has to be queued before the other
 * commands, because they use the reader, context and settings it sets up.
 */
package com.zenberix.scanditsdk.internal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.zenberix.scanditsdk.BelritraSDKBarcodeReader;
import com.zenberix.scanditsdk.BelritraSDKScanSettings;
import com.zenberix.scanditsdk.interfaces.BelritraSDK;
import com.zenberix.scanditsdk.interfaces.BelritraSDKCaptureListener;
import com.zenberix.scanditsdk.interfaces.BelritraSDKOnScanListener;
import com.zenberix.scanditsdk.internal.location.LocationHub;
import com.belritra.base.camera.SbCamera;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbDeviceProfile;
import com.belritra.base.camera.SbFocusEvent;
import com.belritra.base.system.SbSystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.json.JSONException;

/**
 * Background thread that owns the reader, camera and scan state; getInstance keeps one weakly held
 * instance and builds a new one once that is collected.
 */
public class EngineThread extends HandlerThread {

    // Nested enums & classes

    public enum LocationGathering {
        /**
         * IF_AVAILABLE lets updateLocation and setScanLocation hand the last known location to the
         * reader; NO makes both return without doing anything.
         */
        IF_AVAILABLE, NO
    }

    /**
     * Transitions handled by changeScanState: PAUSE and RESUME only toggle frame decoding, START
     * opens the camera, and STOP also closes it.
     */
    public enum ScanStateChange {
        PAUSE, START, STOP, RESUME
    }

    /**
     * Bundles a symbology with its flag so both fit into the single Message.obj that
     * ENABLE_SYMBOLOGY carries.
     */
    private final class SymbologyEnableCommand {
        final BelritraSDK.Symbology symbology;
        final boolean enable;

        SymbologyEnableCommand(BelritraSDK.Symbology s, boolean e) {
            symbology = s;
            enable = e;
        }
    }

    /**
     * Bound to the main looper so the error dialog is built on the UI thread; the engine thread
     * only posts CAMERA_OPEN_FAILED to it.
     */
    private final class UIHandler extends Handler {

        // Message codes

        static final int CAMERA_OPEN_FAILED = 0;


        // Constructor

        public UIHandler(Looper looper) {
            super(looper);
        }


        // Inherited handleMessage method

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case CAMERA_OPEN_FAILED:
                    // The context is held weakly; if it has been collected, the failure is dropped
                    // and no dialog appears.
                    if (mContext != null) {
                        Context context = mContext.get();

                        if (context != null) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Camera Error");
                            alert.setMessage("The device failed to give access to the camera.");

                            alert.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                            alert.create().show();
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Payloads arrive boxed in msg.obj (booleans as Boolean, ints as Integer through obtainMessage
     * autoboxing) unless a case reads arg1 or arg2, and each cast here has to match what the
     * sending Async method put in.
     */
    private final class EngineHandler extends Handler {

        // Message codes

        static final int INITIALIZE = 0;
        static final int SET_PREVIEW_SURFACE = 1;
        static final int SET_PREVIEW_ROTATION = 2;
        static final int PROCESS_FRAME = 3;
        static final int CHANGE_SCAN_STATE = 4;
        static final int ENABLE_1D_SCANNING = 5;
        static final int ENABLE_2D_SCANNING = 6;
        static final int ENABLE_SHARP_1D_SCANNING = 7;
        static final int ENABLE_BLURRY_1D_SCANNING = 8;
        static final int ENABLE_COLOR_INVERTED_2D_RECOGNITION = 9;
        static final int ENABLE_FORCE_2D_RECOGNITION = 10;
        static final int ENABLE_CHECK_DEFAULT_LOCATION = 11;
        static final int ENABLE_HIGH_DENSITY_MODE = 12;
        static final int ENABLE_AUTO_FOCUS = 13;
        static final int ENABLE_RECORD_ALL_SCANS = 14;
        static final int ENABLE_SYMBOLOGY = 15;
        static final int SET_CAMERA_FACING_DIRECTION = 16;
        static final int SET_WORKING_RANGE = 17;
        static final int SET_SCANNING_HOT_SPOT = 18;
        static final int SET_RESTRICT_ACTIVE_SCANNING_AREA = 19;
        static final int SET_SCANNING_HOT_SPOT_HEIGHT = 20;
        static final int SET_MAX_NUMBER_OF_CODES_PER_FRAME = 21;
        static final int AUTO_FOCUS_AT_POINT = 22;
        static final int SWITCH_TORCH = 23;
        static final int SET_ZOOM_RELATIVE = 24;
        static final int SET_ZOOM_ABSOLUTE = 25;
        static final int SET_CAPTURE_LISTENER = 26;
        static final int READD_PENDING_CALLBACK_BUFFERS = 27;
        static final int RESET_ENGINE = 28;
        static final int SET_MSI_PLESSEY_CHECKSUM_TYPE = 29;
        static final int ADD_ON_SCAN_LISTENER = 30;
        static final int ENABLE_MICRO_DATA_MATRIX = 31;
        static final int CHECK_ORIENTATION = 32;
        static final int SET_ACTIVE_SCANNING_AREA = 33;
        static final int ADD_CAMERA_LISTENER = 34;
        static final int SET_PROCESS_FRAME_CALLBACK = 35;
        static final int SET_SCAN_SETTINGS = 36;
        static final int ENABLE_FEDEX_MODE = 37;
        static final int REMOVE_ON_SCAN_LISTENER = 38;
        static final int PROCESS_USER_DEFINED_BUFFER = 39;
        static final int ENABLE_GLARE_COMPENSATION = 40;
        static final int AWAIT_CAMERA_STOP = 44;

     // Constructor

        public EngineHandler(Looper looper) {
            super(looper);
        }


        // Overridden methods for private handler

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case INITIALIZE: {
                    initializeReader((EngineSetupParams)msg.obj);
                    break;
                }

                case SET_PREVIEW_SURFACE: {
                    setPreviewSurface((SurfaceHolder)msg.obj);
                    break;
                }

                case SET_PREVIEW_ROTATION: {
                    setPreviewRotation(msg.arg1);
                    break;
                }

                case PROCESS_FRAME: {
                    processFrame((byte[])msg.obj);
                    break;
                }

                case CHANGE_SCAN_STATE: {
                    changeScanState((ScanStateChange)msg.obj);
                    break;
                }

                case ENABLE_1D_SCANNING: {
                    enable1dRecognition((Boolean)msg.obj);
                    break;
                }

                case ENABLE_2D_SCANNING: {
                    enable2dRecognition((Boolean)msg.obj);
                    break;
                }

                case ENABLE_SHARP_1D_SCANNING: {
                    enableSharpRecognition((Boolean)msg.obj);
                    break;
                }

                case ENABLE_BLURRY_1D_SCANNING: {
                    enableBlurryRecognition((Boolean)msg.obj);
                    break;
                }

                case ENABLE_COLOR_INVERTED_2D_RECOGNITION: {
                    enableColorInverted2dRecognition((Boolean)msg.obj);
                    break;
                }

                case ENABLE_FORCE_2D_RECOGNITION: {
                    setForce2dRecognition((Boolean)msg.obj);
                    break;
                }

                case ENABLE_CHECK_DEFAULT_LOCATION: {
                    setCheckDefaultLocation((Boolean)msg.obj);
                    break;
                }

                case ENABLE_HIGH_DENSITY_MODE: {
                    setHighResolutionMode((Boolean)msg.obj);
                    break;
                }

                case ENABLE_AUTO_FOCUS: {
                    // No wrapper method here: the flag goes straight to the reader, so this case
                    // needs mBarcodeReader to exist already.
                    mBarcodeReader.setAutoFocusEnabled((Boolean)msg.obj);
                    break;
                }

                case ENABLE_RECORD_ALL_SCANS: {
                    setRecordAllScans((Boolean)msg.obj);
                    break;
                }

                case ENABLE_SYMBOLOGY: {
                    enableSymbology((SymbologyEnableCommand)msg.obj);
                    break;
                }

                case SET_CAMERA_FACING_DIRECTION: {
                    setCameraFacing((Integer)msg.obj);
                    break;
                }

                case SET_WORKING_RANGE: {
                    setWorkingRange((BelritraSDK.WorkingRange)msg.obj);
                    break;
                }

                case SET_SCANNING_HOT_SPOT: {
                    setHotSpot((PointF)msg.obj);
                    break;
                }

                case SET_RESTRICT_ACTIVE_SCANNING_AREA : {
                    setRestrictActiveScanningArea((Boolean)msg.obj);
                    break;
                }

                case SET_SCANNING_HOT_SPOT_HEIGHT : {
                    setScanningHotSpotHeight((Float)msg.obj);
                    break;
                }

                case SET_MAX_NUMBER_OF_CODES_PER_FRAME : {
                    setMaxNumberOfCodesPerFrame((Integer)msg.obj);
                    break;
                }

                case AUTO_FOCUS_AT_POINT : {
                    focusAtPoint((PointF)msg.obj);
                    break;
                }

                case SWITCH_TORCH : {
                    doSwitchTorch();
                    break;
                }

                case SET_ZOOM_RELATIVE : {
                    setRelativeZoom((Float)msg.obj);
                    break;
                }

                case SET_ZOOM_ABSOLUTE : {
                    setAbsoluteZoom((Integer)msg.obj);
                    break;
                }

                case SET_CAPTURE_LISTENER : {
                    setCaptureListener((BelritraSDKCaptureListener)msg.obj);
                    break;
                }

                // Gives every callback buffer back to the camera; it is queued after commands
                // whose sender removed pending PROCESS_FRAME messages, because the buffers of
                // those frames never pass through reuseCallbackBuffer.
                case READD_PENDING_CALLBACK_BUFFERS : {
                    mCamera.resetCallbackBuffers();
                    break;
                }

                case RESET_ENGINE : {
                    resetEngine();
                    break;
                }

                case SET_MSI_PLESSEY_CHECKSUM_TYPE : {
                    setMsiPlesseyChecksumType(msg.arg1);
                    break;
                }

                case ADD_ON_SCAN_LISTENER : {
                    addOnScanListener((BelritraSDKOnScanListener)msg.obj);
                    break;
                }

                case ENABLE_MICRO_DATA_MATRIX : {
                    setMicroDataMatrixEnabled((Boolean)msg.obj);
                    break;
                }

                case CHECK_ORIENTATION : {
                    checkOrientation();
                    break;
                }

                case SET_ACTIVE_SCANNING_AREA : {
                    // arg1 selects which orientation's area is replaced
                    // (setActiveScanningAreaAndHotSpot reads index 0 for rotations 0 and 180 and
                    // index 1 otherwise); the reader is then updated from the changed settings.
                    mScanSettings.setActiveScanningArea(msg.arg1, (RectF)msg.obj);
                    setActiveScanningAreaAndHotSpot(mScanSettings);
                    break;
                }

                case ADD_CAMERA_LISTENER : {
                    mCamera.addListener((SbCameraListener)msg.obj);
                    break;
                }

                case SET_PROCESS_FRAME_CALLBACK : {
                    setProcessFrameCallback((ProcessFrameCallback)msg.obj);
                    break;
                }

                case SET_SCAN_SETTINGS : {
                    setScanSettings((BelritraSDKScanSettings)msg.obj);
                    break;
                }

                case ENABLE_FEDEX_MODE : {
                    setFedexMode((Boolean)msg.obj);
                    break;
                }

                case REMOVE_ON_SCAN_LISTENER : {
                    removeOnScanListener((BelritraSDKOnScanListener)msg.obj);
                    break;
                }

                case PROCESS_USER_DEFINED_BUFFER : {
                    processUserDefinedBuffer((byte[])msg.obj, msg.arg1, msg.arg2);
                    break;
                }

                case ENABLE_GLARE_COMPENSATION : {
                    setGlareCompensationEnabled((Boolean)msg.obj);
                    break;
                }

                case AWAIT_CAMERA_STOP : {
                    // Stops decoding and closes the camera before meeting the waiting caller at
                    // the barrier, so blockUntilCameraClosed returns only after the close has run.
                    changeScanState(ScanStateChange.STOP);

                    try {
                        ((CyclicBarrier)msg.obj).await();
                    }
                    catch (Exception e) {
                        // In case we run into an exception, we will return right away. Barrier
                        // can already have been broken.
                    }

                    break;
                }
            }
        }
    }


    /**
     * Decides for each frame whether it needs the engine: while not scanning, the buffer goes
     * straight back to the camera without a trip through the queue.
     */
    private final class CameraPreviewCallback implements Camera.PreviewCallback {

        // Implemented methods for PreviewCallback
        // Forwards preview frames to the engine thread while scanning, otherwise returns the buffer
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (!mProcessFrames) {
                mCamera.reuseCallbackBuffer(data);
            }
            else {
                mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.PROCESS_FRAME, data));
            }
        }
    }

    private final class CameraEventListener implements SbCameraListener {

        /**
         * When the camera reports its preview size, the session, detector rotation, camera side
         * and focus capabilities are passed to the reader, and a first focus event from the reader
         * is applied before any frame is decoded.
         */
        @Override
        public void didInitializeCamera(SbCamera.CameraFacing facing, int previewWidth, int previewHeight) {
            mScanSession.setPreviewSize(previewWidth, previewHeight);

            Context context = mContext.get();

            if (context != null) {
                setPreviewRotation(SbSystemUtils.getDisplayRotation(context));
            }

            if (facing == SbCamera.CameraFacing.FRONT) {
                // The front camera is sent as 1 and any other facing as 2.
                mBarcodeReader.setCameraUsed(1);
            }
            else {
                mBarcodeReader.setCameraUsed(2);
            }

            mBarcodeReader.setCameraCapabilities(mCamera.getSupportedFocusBitMask());

            SbFocusEvent focusEvent = generateFocusEventFromEngine();
            mCamera.handleAutoFocusEvent(focusEvent);
        }

        @Override
        public void didCloseCamera() {
        }
    }


    // Singleton instance
    private static WeakReference<EngineThread> sInstanceReference = null;

    /**
     * Loaded with System.loadLibrary the first time initializeReader creates the reader.
     */
    private static final String BELRITRA_SDK_SHARED_LIBRARY_NAME = "scanditsdk-android-4.4.2";

    // Private variables
    private Handler mHandler = null;
    private UIHandler mUIHandler = null;
    private SbCamera mCamera = null;
    private BelritraSDKBarcodeReader mBarcodeReader = null;
    private SurfaceHolder mPreviewSurface = null;
    private CameraPreviewCallback mPreviewCallback = new CameraPreviewCallback();
    private CameraEventListener mCameraEventListener = new CameraEventListener();
    /**
     * True while frames should be decoded; changeScanState, doStartScanning and doStopScanning
     * write it on the engine thread, and the preview callback and processFrame read it.
     */
    private boolean mProcessFrames = false;
    /**
     * Called with the session after each camera frame; frames passed to processImageAsync skip it.
     */
    private ProcessFrameCallback mProcessFrameCallback = null;
    /**
     * Weakly held; receives each raw frame with its size after decoding.
     */
    private WeakReference<BelritraSDKCaptureListener> mCaptureListener = null;
    /**
     * Scan listeners are held weakly, so a listener with no other reference stops being called;
     * its cleared entry stays in the list.
     */
    private List<WeakReference<BelritraSDKOnScanListener>> mOnScanListeners = null;
    /**
     * The same object the caller passed in; hot spot, area and restriction commands change it
     * through its setters and then push the result to the reader.
     */
    private BelritraSDKScanSettings mScanSettings = null;
    private SbDeviceProfile mDeviceProfile = null;
    /**
     * When true, rotation is fixed at 90 degrees with portrait orientation, and setScanSettings
     * starts no orientation polling.
     */
    private boolean mIsLegacy = false;
    /**
     * -1 matches no display rotation, so the first checkOrientation always applies one.
     */
    private int mLastRotation = -1;
    private ScanSession mScanSession = null;
    /**
     * Weak, so the engine holds no strong reference to an activity; each get() result is checked
     * for null before camera or location work.
     */
    private WeakReference<Context> mContext = null;
    private LocationGathering mLocationGathering = LocationGathering.NO;
    /**
     * Wall-clock time in ms of the last location fetch; the initial 0 makes the first decoded
     * frame fetch one.
     */
    private long mLastLocationPoll = 0;


    // Constructor

    public EngineThread() {
        super("engine thread");
        mOnScanListeners = new ArrayList< WeakReference<BelritraSDKOnScanListener> >();
        mCamera = new SbCamera();
        
        // A HandlerThread has no looper until it has started, so start() must come before
        // getLooper() for the engine handler.
        start();
        mHandler = new EngineHandler(getLooper());
        // The main looper, so the camera error dialog can be shown from there.
        mUIHandler = new UIHandler(Looper.getMainLooper());

        mScanSession = new ScanSession(1000);
        mCaptureListener = null;
        mLastRotation = -1;
        mProcessFrameCallback = null;
        mCamera.addListener(mCameraEventListener);
        mLocationGathering = LocationGathering.IF_AVAILABLE;    
    }


    // Methods

    public static EngineThread getInstance() {
        // If the weak reference has been cleared, a new thread is created and started; it holds
        // none of the earlier instance's settings until it is initialized again.
        EngineThread instance = null;

        if (sInstanceReference != null) {
            instance = sInstanceReference.get();
        }

        if (instance == null) {
            instance = new EngineThread();
            sInstanceReference = new WeakReference<EngineThread>(instance);
        }

        return instance;
    }

    /**
     * Read directly on the caller's thread, so a state change still waiting in the queue is not
     * reflected yet.
     */
    public boolean isScanning() {
        return mProcessFrames;
    }

    public void setMaxNumberOfCodesPerFrameAsync(int maxNumberOfCodesPerFrame) {
        // The int is autoboxed into msg.obj as an Integer, which matches the handler's cast.
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_MAX_NUMBER_OF_CODES_PER_FRAME, maxNumberOfCodesPerFrame));
    }

    public void resetAsync() {
        mHandler.sendEmptyMessage(EngineHandler.RESET_ENGINE);
    }

    public void setMsiPlesseyChecksumTypeAsync(int checksumType) {
        // Sent in arg1 rather than obj, because the handler reads msg.arg1 for this code.
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_MSI_PLESSEY_CHECKSUM_TYPE, checksumType, 0));
    }

    public void addOnScanListenerAsync(BelritraSDKOnScanListener listener) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ADD_ON_SCAN_LISTENER, listener));
    }

    public void setMicroDataMatrixEnabledAsync(boolean enabled) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_MICRO_DATA_MATRIX, enabled));
    }

    /**
     * Runs on the caller's thread, unlike its Async version; applyScanSettings also calls it on
     * the engine thread.
     */
    public void setMicroDataMatrixEnabled(boolean enabled) {
        mBarcodeReader.setImprovedMicroDataMatrixRecognitionActive(enabled);
    }

    public void setActiveScanningAreaAsync(int orientation, RectF area) {
        // The orientation goes in arg1 and the area in obj.
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_ACTIVE_SCANNING_AREA, orientation, 0, area));
    }

    public void addCameraListenerAsync(SbCameraListener listener) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ADD_CAMERA_LISTENER, listener));
    }

    public void setProcessFrameCallbackAsync(ProcessFrameCallback callback) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_PROCESS_FRAME_CALLBACK, callback));
    }

    public void setScanSettingsAsync(BelritraSDKScanSettings scanSettings) {
        // The engine thread stores this same object as mScanSettings and later changes it through
        // hot spot and area commands.
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_SCAN_SETTINGS, scanSettings));
    }

    public void removeOnScanListenerAsync(BelritraSDKOnScanListener listener) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.REMOVE_ON_SCAN_LISTENER, listener));
    }

    public void processImageAsync(byte[] data, int width, int height) {
        // Width and height go in arg1 and arg2, the image in obj.
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.PROCESS_USER_DEFINED_BUFFER, width, height, data));
    }

    public void setGlareCompensationEnabledAsync(boolean enabled) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_GLARE_COMPENSATION, enabled));
    }



    /**
     * Two-party barrier: the caller waits until the engine thread has run the STOP and reached its
     * own await. It must not be called on the engine thread itself, which would block here before
     * it could handle the message. Any barrier exception, including an interrupt, ends the wait
     * early.
     */
    public void blockUntilCameraClosed() {
        CyclicBarrier cb = new CyclicBarrier(2);
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.AWAIT_CAMERA_STOP, cb));

        try {
            cb.await();
        }
        catch (Exception e) {
            // In case we run into an exception, we will return right away. Barrier
            // can already have been broken.
        }
    }

    public boolean isLegacy() {
        return mIsLegacy;
    }

    private void setProcessFrameCallback(ProcessFrameCallback callback) {
        mProcessFrameCallback = callback;
    }

    public void setCaptureListenerAsync(BelritraSDKCaptureListener listener) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_CAPTURE_LISTENER, listener));
    }

    public void setWorkingRangeAsync(BelritraSDK.WorkingRange workingRange) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_WORKING_RANGE, workingRange));
    }

    public void setScanningHotSpotAsync(float x, float y) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_SCANNING_HOT_SPOT, new PointF(x,y)));
    }

    /**
     * Reads mDeviceProfile, which stays null until INITIALIZE has been handled.
     */
    public boolean supportsCameraFacing(int cameraFacingPreference) {
        return mDeviceProfile.hasCamera(cameraFacingPreference);
    }

    /**
     * Returns false without queuing anything when the profile lacks that camera; true only means
     * the switch was queued. Queued frames are dropped before the switch and the buffers re-added
     * after it.
     */
    public boolean setCameraFacingDirectionAsync(int direction) {
        if (!mDeviceProfile.hasCamera(direction)) {
            return false;
        }

        this.removePendingFramesAsync();
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_CAMERA_FACING_DIRECTION, direction));
        this.readdPendingCallbackBuffersAsync();
        return true;
    }

    /**
     * Queued PROCESS_FRAME messages are dropped; their buffers stay out of the camera until a
     * READD_PENDING_CALLBACK_BUFFERS message resets them.
     */
    private void removePendingFramesAsync() {
        mHandler.removeMessages(EngineHandler.PROCESS_FRAME);
    }

    private void readdPendingCallbackBuffersAsync() {
        mHandler.sendEmptyMessage(EngineHandler.READD_PENDING_CALLBACK_BUFFERS);
    }

    /**
     * Maps the camera's side back to the platform Camera.CameraInfo constants; anything other than
     * FRONT counts as back.
     */
    public int getCameraFacingDirection() {
        int result = Camera.CameraInfo.CAMERA_FACING_BACK;

        if (mCamera.getCameraFacing() == SbCamera.CameraFacing.FRONT) {
            result = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        return result;
    }

    public void setScanningHotSpotHeightAsync(float height) {
        // Boxed as a Float explicitly, to match the handler's cast.
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_SCANNING_HOT_SPOT_HEIGHT, Float.valueOf(height)));
    }

    public boolean hasTorch() {
        return mCamera.hasTorch();
    }

    public SbCamera.TorchState getTorchState() {
        return mCamera.getTorchState();
    }

    /**
     * The synchronized block makes the state check and the state change one step, so two callers
     * cannot both start a switch.
     */
    public void switchTorchOnAsync(boolean on) {
        synchronized (this) {
            // With no running camera there is nothing to restart, so only the wanted state is
            // stored.
            if (!mCamera.isRunning()) {
                mCamera.setTorchState((on == true) ? SbCamera.TorchState.ON : SbCamera.TorchState.OFF);
                return;
            }

            // A request goes on only from the opposite settled state: on from OFF, off from ON.
            // Example: calling with true while the state is SWITCHING_ON or ON returns here, so
            // repeated taps queue a single restart.
            if (on == true && mCamera.getTorchState() != SbCamera.TorchState.OFF ||
                    on == false && mCamera.getTorchState() != SbCamera.TorchState.ON) {
                return;
            }

            // The transitional state is set on the caller's thread so a concurrent caller sees it
            // at once; doSwitchTorch then restarts the camera on the engine thread.
            if (on) {
                mCamera.setTorchState(SbCamera.TorchState.SWITCHING_ON);
            }
            else {
                mCamera.setTorchState(SbCamera.TorchState.SWITCHING_OFF);
            }

            removePendingFramesAsync();
            mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SWITCH_TORCH));
            readdPendingCallbackBuffersAsync();
        }
    }

    public void set1DScanningEnabledAsync(boolean enabled) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_1D_SCANNING, enabled));
    }

    public void set2DScanningEnabledAsync(boolean enabled) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_2D_SCANNING, enabled));
    }

    public void setSymbologyEnabledAsync(BelritraSDK.Symbology symbology, boolean enabled) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_SYMBOLOGY, new SymbologyEnableCommand(symbology, enabled)));
    }

    public void setInverseRecognitionEnabledAsync(boolean enabled) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_COLOR_INVERTED_2D_RECOGNITION, enabled));
    }

    public void setRestrictActiveScanningAreaAsync(boolean restrict) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_RESTRICT_ACTIVE_SCANNING_AREA, restrict));
    }

    public void setForce2DRecognitionEnabledAsync(boolean force2dRecognition) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_FORCE_2D_RECOGNITION, force2dRecognition));
    }

    /**
     * A float selects relative zoom and an int absolute zoom; a literal such as 2 picks the int
     * overload, so 2f is needed for relative zoom.
     */
    public void setZoomAsync(float zoom) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_ZOOM_RELATIVE, zoom));
    }

    public void setZoomAsync(int zoom) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_ZOOM_ABSOLUTE, zoom));
    }

    public void setBlurryRecognitionEnabledAsync(boolean enabled) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_BLURRY_1D_SCANNING, enabled));
    }

    public void setSharpRecognitionEnabledAsync(boolean enabled) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_SHARP_1D_SCANNING, enabled));
    }

    public void setCheckDefaultLocationAsync(boolean checkDefaultLocation) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_CHECK_DEFAULT_LOCATION, checkDefaultLocation));
    }

    public void setAutoFocusEnabledAsync(boolean enabled) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_AUTO_FOCUS, enabled));
    }

    public void setRecordAllScansAsync(boolean recordAllScans) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_RECORD_ALL_SCANS, recordAllScans));
    }

    public void setHighDensityModeEnabledAsync(boolean enabled) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_HIGH_DENSITY_MODE, enabled));
    }

    public void setFedexModeEnabledAsync(boolean enabled) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_FEDEX_MODE, enabled));
    }

    public SbDeviceProfile getDeviceProfile() {
        return mDeviceProfile;
    }

    public void setPreviewSurfaceAsync(SurfaceHolder previewSurface) {
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_PREVIEW_SURFACE, previewSurface));
    }

    public void setPreviewRotationAsync(int rotation) {
        Message msg = mHandler.obtainMessage(EngineHandler.SET_PREVIEW_ROTATION);
        msg.arg1 = rotation;
        mHandler.sendMessage(msg);
    }

    public void autoFocusAtPointAsync(PointF point) {
        // Posted at the front of the queue so the focus request is not held up behind queued
        // frames.
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(EngineHandler.AUTO_FOCUS_AT_POINT, point));
    }

    /**
     * Each scan state change drops queued frames, queues the change, then re-adds the buffers that
     * the dropped frames never returned through reuseCallbackBuffer.
     */
    public void stopScanningAsync() {
        removePendingFramesAsync();
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.CHANGE_SCAN_STATE, ScanStateChange.STOP));
        readdPendingCallbackBuffersAsync();
    }

    public void startScanningAsync() {
        removePendingFramesAsync();
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.CHANGE_SCAN_STATE, ScanStateChange.START));
        readdPendingCallbackBuffersAsync();
    }

    public void pauseScanningAsync() {
        removePendingFramesAsync();
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.CHANGE_SCAN_STATE, ScanStateChange.PAUSE));
        readdPendingCallbackBuffersAsync();
    }

    public void resumeScanningAsync() {
        removePendingFramesAsync();
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.CHANGE_SCAN_STATE, ScanStateChange.RESUME));
        readdPendingCallbackBuffersAsync();
    }

    private void changeScanState(ScanStateChange stateChange) {
        switch (stateChange) {
            // The camera keeps running while paused; onPreviewFrame recycles new frames without
            // decoding them.
            case PAUSE:
                mProcessFrames = false;
                break;
            case START:
                // The session is cleared and the camera started before frames are allowed, then
                // the reader's engine state is reset.
                doStartScanning();
                mBarcodeReader.resetEngine();
                break;
            case STOP:
                // STOP also closes the camera, so the next START has to open it again.
                doStopScanning();
                doCloseCamera();
                break;
            case RESUME:
                // The session is reset only when no scan listener is registered; with listeners,
                // its codes are kept across the pause.
                mProcessFrames = true;
                mBarcodeReader.resetEngine();
                if (mOnScanListeners.isEmpty()) {
                    mScanSession.reset();
                }
        }
    }

    private void doCloseCamera() {
        mCamera.close();
    }

    /**
     * Removing CHECK_ORIENTATION ends the 20 ms polling loop that checkOrientation keeps
     * rescheduling.
     */
    private void doStopScanning() {
        mProcessFrames = false;
        mCamera.stop();
        mHandler.removeMessages(EngineHandler.CHECK_ORIENTATION);
    }

    /**
     * The session is cleared before the camera starts, so codes from an earlier run do not carry
     * over.
     */
    private void doStartScanning() {
        mScanSession.reset();
        startCamera();
        mProcessFrames = true;
    }

    private void processFrame(byte[] buffer) {
        if (mCamera == null) return;

        // Frames queued before a pause or stop can still arrive; they are handed back undecoded.
        if (!mProcessFrames) {
            mCamera.reuseCallbackBuffer(buffer);
            return;
        }

        updateLocation();

        // The full buffer length goes to the reader with the preview size the camera reports at
        // that moment.
        mBarcodeReader.processImage(buffer,
                buffer.length,
                mCamera.getPreviewWidth(),
                mCamera.getPreviewHeight());

        // The reader's focus request from this frame is applied to the camera before results are
        // handed out.
        SbFocusEvent focusEvent = generateFocusEventFromEngine();
        mCamera.handleAutoFocusEvent(focusEvent);

        ArrayList<Code> newCodes = getFrameBarcodes();
        mScanSession.update(newCodes);

        // The frame callback sees the session after this frame's codes are merged in and before
        // scan listeners can stop or pause scanning.
        if (mProcessFrameCallback != null) {
            mProcessFrameCallback.onFrameCompleted(mScanSession);
        }

        informOnScanListeners();

        if (mCaptureListener != null && mCaptureListener.get() != null) {
            mCaptureListener.get().didCaptureImage(buffer,
                    mCamera.getPreviewWidth(),
                    mCamera.getPreviewHeight());
        }

        // The buffer is returned last, after every listener that reads it has returned; returning
        // it earlier would let the camera write the next frame into it while it is still in use.
        mCamera.reuseCallbackBuffer(buffer);
    }

    private void informOnScanListeners() {
        // Listeners are called only when the latest session update brought newly decoded codes.
        if (!mOnScanListeners.isEmpty() && mScanSession.hasNewlyDecodedCodes()) {
            for (WeakReference<BelritraSDKOnScanListener> listenerRef : mOnScanListeners) {
                if (listenerRef.get() != null) {
                    listenerRef.get().didScan(mScanSession);

                    // A stop request resets the session and stops and closes the camera; returning
                    // skips the remaining listeners. A pause request keeps the codes but clears
                    // the request flags so they are not acted on again after a resume.
                    if (mScanSession.hasUserRequestedStop()) {
                        mScanSession.reset();
                        changeScanState(ScanStateChange.STOP);
                        return;
                    } else if (mScanSession.hasUserRequestedPause()) {
                        changeScanState(ScanStateChange.PAUSE);
                        mScanSession.resetUserRequests();
                        return;
                    }
                }
            }
        }
    }

    /**
     * A result whose JSON fails to parse is logged and skipped, so the frame's other codes still
     * reach the session; new String decodes with the platform default charset.
     */
    private ArrayList<Code> getFrameBarcodes() {
        // The engine can return multiple codes per frame, each as a JSON description.
        ArrayList<Code> barcodes = new ArrayList<Code>();

        for (byte[] frameCode: mBarcodeReader.fetchResults()) {
            try {
                barcodes.add(Code.createFromJSON(new String(frameCode)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return barcodes;
    }

    private SbFocusEvent generateFocusEventFromEngine() {
        int[] nativeRect = mBarcodeReader.getFocusRect();
        // The reader gives x, y, width and height, while Rect takes left, top, right and bottom.
        // Example: {10, 20, 100, 50} becomes Rect(10, 20, 110, 70).
        Rect areaRect = new Rect(nativeRect[0], nativeRect[1], nativeRect[2] + nativeRect[0], nativeRect[3] + nativeRect[1]);
        return generateFocusEvent(areaRect, mBarcodeReader.getFocusRangeRestriction(), mBarcodeReader.getFocusTrigger());
   }

    /**
     * Lint's InlinedApi check is silenced for the focus mode constants used below.
     */
    @SuppressLint("InlinedApi")
    private SbFocusEvent generateFocusEvent(Rect areaRect, int focusRangeRestriction, int focusTrigger) {
        SbFocusEvent event = new SbFocusEvent();
        event.area = areaRect;

        switch (focusRangeRestriction) {
            case 0:
                event.rangeRestriction = SbFocusEvent.RangeRestriction.NEAR;
                break;
            case 1:
                event.rangeRestriction = SbFocusEvent.RangeRestriction.FAR;
                break;
            case 2:
                event.rangeRestriction = SbFocusEvent.RangeRestriction.NONE;
                break;
        }

        switch (focusTrigger) {
            case 0:
                // No focus mode is set for this trigger, so event.mode keeps its default.
                event.trigger = SbFocusEvent.Trigger.NONE;
                break;
            case 1:
                event.trigger = SbFocusEvent.Trigger.ON_AREA;

                // The range switch runs first because this choice reads it: macro mode only when
                // the camera supports it and the reader asked for NEAR, plain auto focus
                // otherwise.
                if (mCamera.hasMacroMode() && event.rangeRestriction == SbFocusEvent.RangeRestriction.NEAR) {
                    event.mode = Camera.Parameters.FOCUS_MODE_MACRO;
                }
                else {
                    event.mode = Camera.Parameters.FOCUS_MODE_AUTO;
                }
                break;
            case 2:
                event.trigger = SbFocusEvent.Trigger.CONTINUOUS;
                event.mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                break;
        }

        return event;
    }

    /**
     * Fetches a location at most once every 10 seconds. Example: after a fetch at 100000 ms, a
     * frame at 110000 skips and one at 110001 fetches. The time is recorded only when a context
     * exists, so a collected context means another try on the next frame.
     */
    private void updateLocation() {
        if (mLocationGathering == LocationGathering.NO) {
            return;
        }

        long curTime = System.currentTimeMillis();

        if (curTime - mLastLocationPoll > 10000) {
            Context context = mContext.get();
            if (context != null) {
                setScanLocation(LocationHub.getInstance().getLastKnownLocation(context));
                mLastLocationPoll = curTime;
            }
        }
    }

    public void initializeAsync(EngineSetupParams setupParams) {
        // Queued frames are dropped before INITIALIZE and the buffers re-added after it, like the
        // scan state changes.
        removePendingFramesAsync();
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.INITIALIZE, setupParams));
        readdPendingCallbackBuffersAsync();
    }

    private void initializeReader(EngineSetupParams setupParams) {
        // Per-session state, including scan and capture listeners, is cleared on every INITIALIZE,
        // even when the reader already exists.
        mContext = setupParams.context;
        mPreviewSurface = null;
        mOnScanListeners.clear();
        mCaptureListener = null;
        mLastRotation = -1;
        mProcessFrameCallback = null;
        mCamera.addListener(mCameraEventListener);
        mCamera.initialize(setupParams.deviceProfile, mPreviewCallback);
        mCamera.setTorchState(SbCamera.TorchState.OFF);
        SbCamera.CameraFacing dir = SbCamera.CameraFacing.BACK;

        // The facing preference from the settings picks the camera; any value other than the
        // platform's front constant gives the back camera.
        if (setupParams.scanSettings.getCameraFacingPreference() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            dir = SbCamera.CameraFacing.FRONT;
        }

        mCamera.setCameraFacing(dir);
        mDeviceProfile = setupParams.deviceProfile;
        // mIsLegacy has to be set before setScanSettings below, which reads it to decide on
        // orientation polling.
        mIsLegacy = setupParams.isLegacy;

        // The native library and reader are created only on the first INITIALIZE; later ones reuse
        // the reader and skip setupAnalytics.
        if (mBarcodeReader == null) {
            System.loadLibrary(BELRITRA_SDK_SHARED_LIBRARY_NAME);
            mBarcodeReader = new BelritraSDKBarcodeReader();
            mBarcodeReader.initialize(setupParams.workingDirectory);
            setupAnalytics(setupParams);
        }

        this.setScanSettings(setupParams.scanSettings);
    }

    private void applyScanSettings(BelritraSDKScanSettings scanSettings) {
        // Everything is disabled first, so the enabled list replaces the previous set rather than
        // adding to it.
        this.disableAllSymbologies();

        for (BelritraSDK.Symbology symbology: scanSettings.getEnabledSymbologies()) {
            this.enableSymbology(symbology, true);
        }

        this.setWorkingRange(scanSettings.getWorkingRange());
        this.setHotSpot(scanSettings.getScanningHotSpot());
        this.setRelativeZoom(scanSettings.getRelativeZoom());
        this.setColorInverted2dRecognitionEnabled(scanSettings.isColorInverted2dRecognitionEnabled());
        this.setMsiPlesseyChecksumType(scanSettings.getMsiPlesseyChecksumType());
        this.setMicroDataMatrixEnabled(scanSettings.isMicroDataMatrixEnabled());
        // Enabling micro Data Matrix also turns on forced 2D recognition, whatever the forced flag
        // says.
        this.setForce2dRecognition(scanSettings.is2dRecognitionForced() || scanSettings.isMicroDataMatrixEnabled());

        mScanSession.setCodeCachingDuration(scanSettings.getCodeCachingDuration());
        mScanSession.setCodeDuplicateFilter(scanSettings.getCodeDuplicateFilter());
        this.setHighResolutionMode(scanSettings.isHighDensityModeEnabled());
        // Reads mScanSettings, which setScanSettings pointed at this same object before calling
        // here; this pushes both area and hot spot to the reader.
        this.setActiveScanningAreaAndHotSpot(mScanSettings);

        // Applied last; each key is read only when present and must hold a Boolean, or the cast
        // throws.
        applyHiddenScanSettings(scanSettings);
    }

    private void applyHiddenScanSettings(BelritraSDKScanSettings scanSettings) {
        HashMap<String, Object> properties = scanSettings.getProperties();

        if (properties.containsKey("blurryRecognition")) {
            mBarcodeReader.setEnableBlurryRecognition((Boolean)properties.get("blurryRecognition"));
        }

        if (properties.containsKey("sharpRecognition")) {
            mBarcodeReader.setEnableSharpRecognition((Boolean)properties.get("sharpRecognition"));
        }

        if (properties.containsKey("checkDefaultLocation")) {
            mBarcodeReader.setEnableCheckDefaultLocation((Boolean)properties.get("checkDefaultLocation"));
        }

        if (properties.containsKey("fedexMode")) {
            mBarcodeReader.setFedexModeEnabled((Boolean)properties.get("fedexMode"));
        }

        if (properties.containsKey("glareCompensation")) {
            mBarcodeReader.setGlareCompensationEnabled((Boolean)properties.get("glareCompensation"));
        }
    }

    /**
     * Maps the display-relative hot spot and active area into the reader's frame, using the
     * display rotation and camera side.
     */
    private void setActiveScanningAreaAndHotSpot(BelritraSDKScanSettings settings) {
        Context context;
        // 90 is used when the context is gone, and on legacy devices it is forced below whatever
        // the display says.
        int totalRotation = 90;

        context = mContext.get();

        if (context != null) {
            totalRotation = SbSystemUtils.getDisplayRotation(context);
        }

        PointF hotSpot = settings.getScanningHotSpot();

        if (mIsLegacy) {
            totalRotation = 90;
        }

        Matrix currentMatrix = new Matrix();
        // Settings use 0..1 display coordinates; rotating by the negative display rotation about
        // the centre gives the reader's frame. Example at 90: the hot spot (0.5, 0.25) becomes
        // (0.25, 0.5), while the centre (0.5, 0.5) stays where it is.
        currentMatrix.postRotate(-1 * totalRotation, 0.5f, 0.5f);

        if (mCamera.getCameraFacing() == SbCamera.CameraFacing.FRONT) {
            // The front camera image is mirrored across the vertical centre line, so (0.25, 0.5)
            // becomes (0.75, 0.5).
            currentMatrix.postScale(-1, 1, 0.5f, 0.5f);
        }

        // Index 0 holds the area for rotations 0 and 180, index 1 the area for 90 and 270.
        RectF restrictedArea = (totalRotation == 0 || totalRotation == 180) ?
                settings.getActiveScanningArea(0) :
                    settings.getActiveScanningArea(1);

        RectF engineRect = new RectF();
        // mapRect stores the bounding box of the rotated area, which the reader receives as left,
        // top, width and height.
        currentMatrix.mapRect(engineRect, restrictedArea);

        float[] point = new float[] { hotSpot.x, hotSpot.y };
        currentMatrix.mapPoints(point);

        mBarcodeReader.setHotSpot(point[0], point[1]);
        mBarcodeReader.setRelativeRestrictedArea(engineRect.left,
                engineRect.top, engineRect.width(), engineRect.height());
    }

    private void setForce2dRecognition(boolean force2dRecognition) {
        mBarcodeReader.force2dRecognition(force2dRecognition);
    }

    private void setColorInverted2dRecognitionEnabled(boolean enable) {
        mBarcodeReader.setInverseDetectionActive(enable);
    }

    /**
     * Passes device and license details to the reader once, right after it is created; the device
     * id check writes its replacement back into params, so the caller's object sees the change.
     */
    private void setupAnalytics(EngineSetupParams params) {
        String platformAppId = params.packageName;

        // If the deviceId is not set or is invalid.
        if (params.deviceId == null || params.deviceId.length() < 16) {
            params.deviceId = "0000000000000000";
        }

        mBarcodeReader.setLegacyDeviceId(params.deviceId);
        mBarcodeReader.setDeviceId(params.deviceId);
        mBarcodeReader.setDeviceModel(Build.MODEL);
        mBarcodeReader.setPlatform("android");
        mBarcodeReader.setPlatformVersion(Build.VERSION.RELEASE);
        mBarcodeReader.setUsedFramework(BelritraSDKGlobals.usedFramework);
        // The license setup uses the app key together with the package name as the platform app
        // id.
        mBarcodeReader.setupLicenseInformation(params.appKey, platformAppId);
    }

    /**
     * Maps STANDARD_RANGE, LONG_RANGE and HIGH_DENSITY to 0, 1 and 2; null gives -1, which reaches
     * the reader unchanged.
     */
    private int translateWorkingRangeToInt(BelritraSDK.WorkingRange range) {
        int nativeRange = -1;

        if (range != null) {
            switch (range) {
                case STANDARD_RANGE:
                    nativeRange = 0;
                    break;
                case LONG_RANGE:
                    nativeRange = 1;
                    break;
                case HIGH_DENSITY:
                    nativeRange = 2;
                    break;
            }
        }

        return nativeRange;
    }

    /**
     * The retry's 500 ms sleep blocks the engine thread, so every queued message waits for it. A
     * collected context skips the start without raising any error.
     */
    private void startCamera() {
        try {
            Context context = mContext.get();

            if (context != null) {
                mCamera.start(context);
            }
        } catch (Exception e) {
            // If starting the camera fails, wait 500ms and try once more.
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            try {
                Context context = mContext.get();

                if (context != null) {
                    mCamera.start(context);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                // A second failure is logged and shown through the UI dialog; the caller goes on
                // as if the camera had started.
                mUIHandler.sendMessage(Message.obtain(mUIHandler, UIHandler.CAMERA_OPEN_FAILED));
            }
        }
    }

    private void setGlareCompensationEnabled(boolean enabled) {
        mBarcodeReader.setGlareCompensationEnabled(enabled);
    }

    /**
     * Decodes an image from the caller: unlike processFrame it ignores mProcessFrames, skips the
     * location and focus updates and the frame callback, and never hands the buffer to the camera,
     * since the caller owns it.
     */
    private void processUserDefinedBuffer(byte[] buffer, int width, int height) {
        mBarcodeReader.processImage(buffer,
                buffer.length,
                width,
                height);

        ArrayList<Code> newCodes = getFrameBarcodes();
        mScanSession.update(newCodes);

        informOnScanListeners();

        if (mCaptureListener != null && mCaptureListener.get() != null) {
            mCaptureListener.get().didCaptureImage(buffer,
                    width,
                    height);
        }
    }

    /**
     * Orientation polling starts before the settings are applied, so the detector's rotation is
     * already in place when the area is mapped.
     */
    private void setScanSettings(BelritraSDKScanSettings scanSettings) {
        mScanSettings = scanSettings;

        if (!mIsLegacy) {
            this.checkOrientation();
        }

        this.applyScanSettings(scanSettings);
    }

    /**
     * Matches by identity, not equals; the loop breaks right after the removal because going on
     * with the for-each iterator after changing the list would throw
     * ConcurrentModificationException.
     */
    private void removeOnScanListener(BelritraSDKOnScanListener listener) {
        for (WeakReference<BelritraSDKOnScanListener> listenerRef : mOnScanListeners) {
            if (listenerRef.get() == listener) {
                mOnScanListeners.remove(listenerRef);
                break;
            }
        }
    }

    /**
     * Polls every 20 ms, applying a rotation only when it differs from mLastRotation, then
     * reschedules itself. The loop ends when the context has been collected (no new message) or
     * when doStopScanning removes the pending one.
     */
    private void checkOrientation() {

        Context context = mContext.get();
        if (context != null) {
            int newRotation = SbSystemUtils.getDisplayRotation(context);

            if (newRotation != mLastRotation) {
                this.setPreviewRotation(newRotation);
                mLastRotation = newRotation;
            }

            mHandler.sendEmptyMessageDelayed(EngineHandler.CHECK_ORIENTATION, 20);
        }
    }

    /**
     * Null is ignored and the duplicate check uses identity; since the list holds weak references,
     * the caller must keep its own reference for the listener to go on being called.
     */
    private void addOnScanListener(BelritraSDKOnScanListener listener) {
        if (listener == null) return;
        // Check if the listener is already in the list to avoid adding it twice.
        for (WeakReference<BelritraSDKOnScanListener> listenerRef : mOnScanListeners) {
            if (listenerRef.get() == listener) return;
        }

        mOnScanListeners.add(new WeakReference<BelritraSDKOnScanListener>(listener));
    }



    private void resetEngine() {
        mBarcodeReader.resetEngine();
    }

    private void setMaxNumberOfCodesPerFrame(int maxNumberOfCodesPerFrame) {
        mBarcodeReader.setMaxNumberOfCodesPerFrame(maxNumberOfCodesPerFrame);
    }

    private void focusAtPoint(PointF point) {
        mBarcodeReader.focusAtPoint(point.x, point.y);
    }

    /**
     * Switches each 1D symbology one by one; 2D ones such as QR, Data Matrix, PDF417 and Aztec are
     * left unchanged.
     */
    private void enable1dRecognition(boolean enable) {
        mBarcodeReader.enableEan13Upc12(enable);
        mBarcodeReader.enableEan13Upc12(enable);
        mBarcodeReader.enableUpce(enable);
        mBarcodeReader.enableCode39(enable);
        mBarcodeReader.enableItf(enable);
        mBarcodeReader.enableEan128(enable);
        mBarcodeReader.enableCode93(enable);
        mBarcodeReader.enableMsiPlessey(enable);
        mBarcodeReader.enableGS1DataBar(enable);
        mBarcodeReader.enableGS1DataBarExpanded(enable);
        mBarcodeReader.enableCodabar(enable);
        mBarcodeReader.enableEan8(enable);
    }

    private void enable2dRecognition(boolean enable) {
        mBarcodeReader.setEnable2dRecognition(enable);
    }

    public void enableSharpRecognition(boolean enable) {
        mBarcodeReader.setEnableSharpRecognition(enable);
    }

    public void enableBlurryRecognition(boolean enable) {
        mBarcodeReader.setEnableBlurryRecognition(enable);
    }

    public void enableColorInverted2dRecognition(boolean enable) {
        mBarcodeReader.setInverseDetectionActive(enable);
    }

    private void setRestrictActiveScanningArea(boolean restrict) {
        mScanSettings.enableRestrictedAreaScanning(restrict);
        this.setActiveScanningAreaAndHotSpot(mScanSettings);
    }

    /**
     * When the point equals the current hot spot by value nothing is recomputed; otherwise it is
     * stored in mScanSettings and the area and hot spot are pushed to the reader again.
     */
    public void setHotSpot(PointF point) {
        if (!point.equals(mScanSettings.getScanningHotSpot())) {
            mScanSettings.setScanningHotSpot(point.x, point.y);
            this.setActiveScanningAreaAndHotSpot(mScanSettings);
        }
    }

    public void setWorkingRange(BelritraSDK.WorkingRange workingRange) {
        mBarcodeReader.setWorkingRange(this.translateWorkingRangeToInt(workingRange));
    }

    private void setCheckDefaultLocation(boolean checkDefaultLocation) {
        mBarcodeReader.setEnableCheckDefaultLocation(checkDefaultLocation);
    }

    private void setRecordAllScans(boolean recordAllScans) {
        mBarcodeReader.setRecordAllScans(recordAllScans);
    }

    /**
     * Values outside 0..4 fall back to 1. Example: 7 or -1 is sent as 1, while 3 is sent as it is.
     */
    public void setMsiPlesseyChecksumType(int checksumType) {
        if (checksumType < 0 || checksumType > 4) {
            checksumType = 1;
        }

        mBarcodeReader.setMsiPlesseyChecksumType(checksumType);
    }

    /**
     * Nothing changes, not even the reader's flag, when the context is gone, because reconfiguring
     * the camera needs it.
     */
    private void setHighResolutionMode(boolean enable) {
        Context context = mContext.get();

        if (context != null) {
            mBarcodeReader.setHighDensityModeEnabled(enable);
            mCamera.setHighResolutionMode(enable, context);
            // Ensure to remove all pending frames to avoid using a buffer that is too small with
            // the new camera resolution configuration.
            mHandler.removeMessages(EngineHandler.PROCESS_FRAME);
            mCamera.resetCallbackBuffers();
        }
    }

    private void setFedexMode(boolean enable) {
        mBarcodeReader.setFedexModeEnabled(enable);
    }

    /**
     * A null listener still gives a reference, but its get() returns null, so processFrame treats
     * it as no listener.
     */
    public void setCaptureListener(BelritraSDKCaptureListener listener) {
        mCaptureListener = new WeakReference<BelritraSDKCaptureListener>(listener);
    }

    /**
     * Stored in the shared settings, then the mapped area and hot spot are sent to the reader
     * again.
     */
    private void setScanningHotSpotHeight(float height) {
        mScanSettings.setScanningHotSpotHeight(height);
        this.setActiveScanningAreaAndHotSpot(mScanSettings);
    }

    /**
     * A null surface stops decoding and the camera without closing it, so a later surface can be
     * attached to the same camera.
     */
    private void setPreviewSurface(SurfaceHolder surface) {
        mPreviewSurface = surface;

        if (mPreviewSurface != null) {
            if (!mCamera.setPreviewSurface(mPreviewSurface)) {
                // The camera did not accept the preview surface; stop scanning and report the error.
                doStopScanning();
                mUIHandler.sendMessage(Message.obtain(mUIHandler, UIHandler.CAMERA_OPEN_FAILED));
            }
        } else {
            this.doStopScanning();
        }
    }

    /**
     * Keeps the camera preview, the detector angle and the orientation code in step with the
     * display rotation, then remaps the area.
     */
    private void setPreviewRotation(int totalDisplayRotation) {
        // The default detector angle for legacy devices is 90, and the orientation
        // is always portrait.
        if (mIsLegacy) {
            mBarcodeReader.setDefaultDetectorAngle(90);
            mBarcodeReader.setOrientation(1);
            this.setActiveScanningAreaAndHotSpot(mScanSettings);
            return;
        }

        boolean frontFacing = mCamera.getCameraFacing() == SbCamera.CameraFacing.FRONT;

        mCamera.setDisplayOrientation(totalDisplayRotation);

        // Rotation 0 gives angle 0 and code 4; 90 gives angle 90 and code 1 for the back camera or
        // 2 for the front; 180 gives angle 0 and code 3; 270 gives angle 90 and code 2 for back or
        // 1 for front. Any other value changes only the camera's display orientation.
        switch (totalDisplayRotation) {
            case 0:
                mBarcodeReader.setDefaultDetectorAngle(0);
                mBarcodeReader.setOrientation(4);
                break;
            case 90:
                mBarcodeReader.setDefaultDetectorAngle(90);
                mBarcodeReader.setOrientation(frontFacing ? 2 : 1);
                break;
            case 180:
                mBarcodeReader.setDefaultDetectorAngle(0);
                mBarcodeReader.setOrientation(3);
                break;
           case 270:
               mBarcodeReader.setDefaultDetectorAngle(90);
               mBarcodeReader.setOrientation(frontFacing ? 1 : 2);
               break;
        }

        // The area and hot spot mapping depends on the rotation and camera side, so it is
        // recomputed here.
        this.setActiveScanningAreaAndHotSpot(mScanSettings);
    }

    /**
     * Restarts the camera only when the side actually changes; a failed restart shows the camera
     * error dialog.
     */
    private void setCameraFacing(int cameraFacing) {
        SbCamera.CameraFacing dir = SbCamera.CameraFacing.BACK;

        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            dir = SbCamera.CameraFacing.FRONT;
        }

        if (dir != mCamera.getCameraFacing()) {
            mCamera.setCameraFacing(dir);
            Context context = mContext.get();

            if (context != null && !mCamera.restart(context)) {
                mUIHandler.sendMessage(Message.obtain(mUIHandler, UIHandler.CAMERA_OPEN_FAILED));
            }
        }
    }

    private void setRelativeZoom(float percent) {
        mCamera.setRelativeZoom(percent);
    }

    private void setAbsoluteZoom(int zoom) {
        mCamera.setAbsoluteZoom(zoom);
    }

    private void enableSymbology(SymbologyEnableCommand cmd) {
        this.enableSymbology(cmd.symbology, cmd.enable);
    }

    /**
     * Turns off every switch that enableSymbology can turn on, so applyScanSettings starts from an
     * empty set.
     */
    public void disableAllSymbologies() {
        mBarcodeReader.enableEan13Upc12(false);
        mBarcodeReader.enableEan13Upc12(false);
        mBarcodeReader.enableUpce(false);
        mBarcodeReader.enableCode39(false);
        mBarcodeReader.enablePdf417(false);
        mBarcodeReader.enableDataMatrix(false);
        mBarcodeReader.enableQR(false);
        mBarcodeReader.enableItf(false);
        mBarcodeReader.enableEan128(false);
        mBarcodeReader.enableCode93(false);
        mBarcodeReader.enableMsiPlessey(false);
        mBarcodeReader.enableGS1DataBar(false);
        mBarcodeReader.enableGS1DataBarExpanded(false);
        mBarcodeReader.enableCodabar(false);
        mBarcodeReader.enableEan8(false);
        mBarcodeReader.enableAztec(false);        
    }

    /**
     * EAN13 and UPC12 share one reader switch, so turning either off disables both; CODE128 goes
     * through enableEan128. A symbology with no case here has no effect.
     */
    public void enableSymbology(BelritraSDK.Symbology symbology, boolean enable) {
        switch (symbology) {
            case EAN13:
                mBarcodeReader.enableEan13Upc12(enable);
                break;
            case UPC12:
                mBarcodeReader.enableEan13Upc12(enable);
                break;
            case UPCE:
                mBarcodeReader.enableUpce(enable);
                break;
            case CODE39:
                mBarcodeReader.enableCode39(enable);
                break;
            case PDF417:
                mBarcodeReader.enablePdf417(enable);
                break;
            case DATAMATRIX:
                mBarcodeReader.enableDataMatrix(enable);
                break;
            case QR:
                mBarcodeReader.enableQR(enable);
                break;
            case ITF:
                mBarcodeReader.enableItf(enable);
                break;
            case CODE128:
                mBarcodeReader.enableEan128(enable);
                break;
            case CODE93:
                mBarcodeReader.enableCode93(enable);
                break;
            case MSI_PLESSEY:
                mBarcodeReader.enableMsiPlessey(enable);
                break;
            case GS1_DATABAR:
                mBarcodeReader.enableGS1DataBar(enable);
                break;
            case GS1_DATABAR_EXPANDED:
                mBarcodeReader.enableGS1DataBarExpanded(enable);
                break;
            case CODABAR:
                mBarcodeReader.enableCodabar(enable);
                break;
            case EAN8:
                mBarcodeReader.enableEan8(enable);
                break;
            case AZTEC:
                mBarcodeReader.enableAztec(enable);
                break;
        }
    }

    /**
     * The torch change is carried out by restarting the camera; a failed restart shows the camera
     * error dialog.
     */
    private void doSwitchTorch() {
        Context context = mContext.get();
        if (context != null && !mCamera.restart(context)) {
            mUIHandler.sendMessage(Message.obtain(mUIHandler, UIHandler.CAMERA_OPEN_FAILED));
        }
    }

    /**
     * A null location is ignored, and so is any location while gathering is NO.
     */
    private void setScanLocation(Location location) {
        if (mLocationGathering == LocationGathering.IF_AVAILABLE && location != null) {
            mBarcodeReader.setScanLocation(location);
        }
    }
}
