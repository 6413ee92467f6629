/*
 * Drives the camera through a ScanHost, which builds the engine and picker over Robolectric's
 * ShadowCamera, and checks the camera's parameters and shadow state after each call. Calls ending
 * in Async only take effect once host.idle() has run the posted work, so each check follows an
 * idle, except where the engine's looper is paused to catch an in-between state. seed writes
 * parameters before a host opens the camera, so it has to run before the ScanHost is built. child
 * finds the overlay's buttons among its direct children.
 */
package com.zenberix.scanditsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belritra.base.camera.SbCamera;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKCameraButton;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKTorchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

/**
 * Camera control through the engine's public calls and the overlay's buttons, and focus.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {

    @After
    public void tearDown() {
        // Runs after every test so singletons left by one host do not carry into the next test's
        // host.
        ScanHost.resetSingletons();
    }

    @Before
    public void setUp() {
        // Registers the cameras before each test; a new host opens camera id 0 at start, as the
        // first test checks.
        ScanHost.addCameras(true);
    }

    /**
     * Sets camera parameters that ShadowCamera keeps for that camera id.
     */
    static void seed(int cameraId, String... keysAndValues) {
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        // Reads the arguments as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.set(keysAndValues[i], keysAndValues[i + 1]);
        }
        camera.setParameters(parameters);
        // Released so nothing is left open when the host later opens the same id and reads the
        // seeded values.
        camera.release();
    }

    /**
     * Looks only at direct children and returns the first match, failing the test with an
     * AssertionError that names the type when none is found.
     */
    static <T extends View> T child(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void facingCallAndCameraButtonReopenTheOtherCamera() {
        ScanHost host = new ScanHost(new BelritraSDKScanSettings());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        assertTrue(host.engine.setCameraFacingDirectionAsync(1));
        host.idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, host.engine.getCameraFacingDirection());

        // Child 1 of the picker is the overlay; clicking its camera button disables it until the
        // reopen posted to the engine has run, after which camera 0 is open again and the current
        // camera is not released.
        BelritraSDKCameraButton button = child((ViewGroup) host.picker.getChildAt(1), BelritraSDKCameraButton.class);
        button.performClick();
        assertFalse(button.isEnabled());
        host.idle();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(button.isEnabled());
        assertFalse(shadowOf(host.camera()).isReleased());
    }

    @Test
    public void torchCallAndButtonSwitchTheTorchThroughItsStates() {
        seed(0, "flash-mode-values", "off,torch");
        ScanHost host = new ScanHost(new BelritraSDKScanSettings());
        assertTrue(host.engine.hasTorch());

        // Pausing the engine's looper holds back the posted switch, so SWITCHING_ON can be
        // observed before idle() completes it.
        shadowOf(host.engine.getLooper()).pause();
        host.engine.switchTorchOnAsync(true);
        assertEquals(SbCamera.TorchState.SWITCHING_ON, host.engine.getTorchState());
        // Ignored while switching.
        host.engine.switchTorchOnAsync(false);
        assertEquals(SbCamera.TorchState.SWITCHING_ON, host.engine.getTorchState());
        host.idle();
        assertEquals(SbCamera.TorchState.ON, host.engine.getTorchState());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, host.camera().getParameters().getFlashMode());

        // A click while ON moves to SWITCHING_OFF, and after idle the flash mode is back to off.
        child((ViewGroup) host.picker.getChildAt(1), BelritraSDKTorchButton.class).performClick();
        assertEquals(SbCamera.TorchState.SWITCHING_OFF, host.engine.getTorchState());
        host.idle();
        assertEquals(SbCamera.TorchState.OFF, host.engine.getTorchState());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, host.camera().getParameters().getFlashMode());
        // Unpaused so the engine's looper is not left holding work.
        shadowOf(host.engine.getLooper()).unPause();
    }

    @Test
    public void zoomCallsSetTheCameraZoomWithinItsMaximum() {
        seed(0, "zoom-supported", "true", "max-zoom", "30");
        ScanHost host = new ScanHost(new BelritraSDKScanSettings());

        // The zoom argument is a fraction of max-zoom: 0.5 × 30 gives 15, while 100 would give
        // 3000 and is capped at the maximum of 30.
        host.engine.setZoomAsync(0.5f);
        host.idle();
        assertEquals(15, host.camera().getParameters().getZoom());

        host.engine.setZoomAsync(100);
        host.idle();
        assertEquals(30, host.camera().getParameters().getZoom());
    }

    @Test
    public void highDensityModeRestartsThePreviewWithBuffersOfTheNewSize() {
        seed(0, "preview-size-values", "640x480,1280x720");
        ScanHost host = new ScanHost(new BelritraSDKScanSettings());
        // Callback buffers are sized width × height × 3 / 2, so 640 × 480 gives 460800 bytes at
        // start.
        assertEquals(640 * 480 * 3 / 2, last(shadowOf(host.camera()).getAddedCallbackBuffers()).length);

        // Turning high density on picks the larger seeded size: the buffer becomes 1280 × 720 × 3
        // / 2 = 1382400 bytes and the preview runs again afterwards.
        host.engine.setHighDensityModeEnabledAsync(true);
        host.idle();
        assertEquals(1280, host.camera().getParameters().getPreviewSize().width);
        assertEquals(1280 * 720 * 3 / 2, last(shadowOf(host.camera()).getAddedCallbackBuffers()).length);
        assertTrue(shadowOf(host.camera()).isPreviewing());
    }

    /**
     * Returns the most recently added buffer; an empty list throws IndexOutOfBoundsException.
     */
    private static byte[] last(List<byte[]> buffers) {
        return buffers.get(buffers.size() - 1);
    }

    @Test
    public void stopAndBlockUntilCameraClosedCloseTheCamera() {
        ScanHost host = new ScanHost(new BelritraSDKScanSettings());
        // The first camera is kept because host.camera() returns a different one once scanning
        // restarts.
        Camera first = host.camera();

        host.engine.stopScanningAsync();
        host.idle();
        assertTrue(shadowOf(first).isReleased());
        assertFalse(host.engine.isScanning());

        // Starting again opens a new camera, so host.camera() now returns an unreleased one.
        host.picker.startScanning();
        host.idle();
        assertFalse(shadowOf(host.camera()).isReleased());
        // Unlike stopScanningAsync, this releases the camera with no idle() in between.
        host.engine.blockUntilCameraClosed();
        assertTrue(shadowOf(host.camera()).isReleased());
    }

    @Test
    public void tapOnTheOverlayFocusesOnTheAreaAroundIt() {
        // One metering and one focus area are allowed, so the engine can set a focus rectangle in
        // Camera.Area coordinates, which run from -1000 to 1000 on each axis.
        seed(0, "focus-mode-values", "auto", "max-num-metering-areas", "1", "max-num-focus-areas", "1");
        ScanHost host = new ScanHost(new BelritraSDKScanSettings());
        // At start the camera focuses on the centre.
        assertEquals(new Rect(-100, -100, 100, 100), host.camera().getParameters().getMeteringAreas().get(0).rect);
        host.frame(ScanHost.blank());

        View overlay = host.picker.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // A quarter down the portrait view, in the middle: a quarter across the landscape frame.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, overlay.getWidth() / 2f, overlay.getHeight() / 4f, 0));
        host.frame(ScanHost.blank());

        Camera.Parameters parameters = host.camera().getParameters();
        // A quarter across the frame is -1000 + 0.25 × 2000 = -500; keeping the centre square's
        // half-size of 100 gives -600 to -400 in x, while y stays -100 to 100.
        assertEquals(new Rect(-600, -100, -400, 100), parameters.getMeteringAreas().get(0).rect);
        assertEquals(new Rect(-600, -100, -400, 100), parameters.getFocusAreas().get(0).rect);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertTrue(shadowOf(host.camera()).hasRequestedAutoFocus());

        // With auto focus off, a tap elsewhere leaves the focus where it was.
        host.engine.setAutoFocusEnabledAsync(false);
        // Three quarters down would map to about +500 in x, so an unchanged -600 to -400 shows the
        // tap was ignored.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, overlay.getWidth() / 2f, overlay.getHeight() * 3 / 4f, 0));
        host.frame(ScanHost.blank());
        assertEquals(new Rect(-600, -100, -400, 100), host.camera().getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void cameraFocusesContinuouslyOnlyWhereTheProfileAllows() {
        seed(0, "focus-mode-values", "auto,continuous-picture");
        ScanHost host = new ScanHost(new BelritraSDKScanSettings());
        // With no profile limit the engine picks continuous-picture from the seeded modes.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, host.camera().getParameters().getFocusMode());

        // HTC One X gets a profile with continuous focus disabled, as DeviceProfileTest checks, so
        // the new host falls back to auto.
        ShadowBuild.setModel("HTC One X");
        host = new ScanHost(new BelritraSDKScanSettings());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, host.camera().getParameters().getFocusMode());
    }
}
