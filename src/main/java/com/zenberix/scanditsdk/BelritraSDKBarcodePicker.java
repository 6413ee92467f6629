package com.zenberix.scanditsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.belritra.base.camera.SbDeviceProfile;
import com.belritra.base.camera.SbVideoPreview;
import com.zenberix.scanditsdk.interfaces.BelritraSDKOverlay;
import com.zenberix.scanditsdk.internal.EngineSetupParams;
import com.zenberix.scanditsdk.internal.EngineThread;
import com.zenberix.scanditsdk.internal.ProcessFrameCallback;
import com.zenberix.scanditsdk.internal.ScanSession;
import com.zenberix.scanditsdk.internal.gui.BelritraSDKOverlayView;
import com.zenberix.scanditsdk.internal.location.LocationHub;

import java.lang.ref.WeakReference;

/**
 * The view a host app puts on screen: the camera preview with the overlay over it. It sets up the
 * engine thread with the settings given and hands it the preview surface; the engine's further
 * calls are EngineThread.getInstance()'s, the user interface's getOverlayView()'s.
 */
@SuppressLint("ViewConstructor")
public class BelritraSDKBarcodePicker extends RelativeLayout {

    private final EngineThread mEngineThread;
    private final BelritraSDKOverlayView mOverlayView;

    /**
     * @param appKey the app's key, handed to the engine.
     * @param settings the settings the scan starts with.
     * @param isLegacy true for the legacy (always portrait) user interface.
     */
    public BelritraSDKBarcodePicker(Context context, String appKey, BelritraSDKScanSettings settings, boolean isLegacy) {
        super(context);
        // The profile picked by model name is shared by the engine and the overlay.
        SbDeviceProfile deviceProfile = SbDeviceProfile.create(context, Build.MODEL);

        EngineSetupParams params = new EngineSetupParams();
        params.appKey = appKey;
        params.isLegacy = isLegacy;
        params.deviceProfile = deviceProfile;
        params.workingDirectory = context.getFilesDir();
        params.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.packageName = context.getPackageName();
        params.scanSettings = settings;
        // Held weakly, so the setup parameters do not keep the context alive on their own.
        params.context = new WeakReference<Context>(context);
        mEngineThread = EngineThread.getInstance();
        mEngineThread.initializeAsync(params);

        SbVideoPreview preview = new SbVideoPreview(context);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface is handed over when it is created. On destruction it is replaced by
                // null, so the engine is told it is gone.
                mEngineThread.setPreviewSurfaceAsync(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mEngineThread.setPreviewSurfaceAsync(null);
            }
        });
        // The preview is added first, so the overlay added after it draws on top.
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The overlay gets the same engine thread and profile as the preview setup.
        mOverlayView = new BelritraSDKOverlayView(context, mEngineThread, deviceProfile, isLegacy);
        addView(mOverlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // After initializeAsync, which clears the callback.
        mEngineThread.setProcessFrameCallbackAsync(new ProcessFrameCallback() {
            @Override
            public void onFrameCompleted(ScanSession session) {
                mOverlayView.frameCompleted(session);
            }
        });
    }

    /**
     * @return the user interface over the preview.
     */
    public BelritraSDKOverlay getOverlayView() {
        return mOverlayView;
    }

    /**
     * Opens the camera and starts scanning, and gathers the location where it is permitted.
     */
    public void startScanning() {
        // Location is gathered only when permission is already granted. This method never asks for
        // it.
        mEngineThread.startScanningAsync();
        LocationHub locationHub = LocationHub.getInstance();
        if (locationHub.isLocationPermissionGranted(getContext())) {
            locationHub.start(getContext());
        }
    }

    /**
     * Stops scanning and closes the camera.
     */
    public void stopScanning() {
        mEngineThread.stopScanningAsync();
        LocationHub.getInstance().stop(false);
    }
}
