/*
 * Feeds frames built by ScanHost, with codes drawn in ZXing formats, into a picker and checks what
 * ends up in host.scanned and in host.sessions, which gets one entry per report listing its new
 * codes. setUp registers the cameras and enables only EAN-13 and QR, so other symbologies start
 * off. Settings are fixed when the host is built, while Async engine calls change them between
 * frames. tearDown clears the static camera failure flag and the singletons so no test leaks into
 * the next.
 */
package com.zenberix.scanditsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.zenberix.scanditsdk.interfaces.BelritraSDK;
import com.zenberix.scanditsdk.interfaces.BelritraSDKCaptureListener;
import com.zenberix.scanditsdk.internal.ScanSession;
import com.zenberix.scanditsdk.internal.gui.ViewFinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Scanning through the picker, as a host app does it: camera frames, a caller's image, the
 * session's rules, recognition settings, the scanning area, a camera that fails and legacy mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerScanTest {

    private static final String EAN = "5901234123457";
    private static final String EAN_2 = "4006381333931";

    private BelritraSDKScanSettings mSettings;
    private BelritraSDKCaptureListener mCaptureListener;

    @After
    public void tearDown() {
        // The flag is static, so it is reset here; otherwise every later camera would fail to
        // open.
        RecordingCamera.sFailToOpen = false;
        ScanHost.resetSingletons();
    }

    @Before
    public void setUp() {
        ScanHost.addCameras(false);
        mSettings = new BelritraSDKScanSettings();
        mSettings.setSymbologyEnabled(BelritraSDK.Symbology.EAN13, true);
        mSettings.setSymbologyEnabled(BelritraSDK.Symbology.QR, true);
    }

    @Test
    public void cameraFrameWithCodeReachesBothListenersAndVibrates() {
        ScanHost host = new ScanHost(mSettings);

        host.frame(ScanHost.blank());
        // A blank frame adds nothing to either list.
        assertEquals(Collections.emptyList(), host.scanned);
        assertEquals(Collections.emptyList(), host.sessions);

        host.frame(ScanHost.frameWith(BarcodeFormat.EAN_13, EAN));
        assertEquals(Arrays.asList("EAN13:" + EAN), host.scanned);
        assertEquals(Arrays.asList("EAN13:" + EAN), host.sessions);
        Vibrator vibrator = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void callersImageReachesOnScanAndCaptureListeners() {
        ScanHost host = new ScanHost(mSettings);
        final int[] captured = new int[2];
        // The listener records the size it was given so the test can check it matches the image.
        mCaptureListener = (data, width, height) -> {
            captured[0] = width;
            captured[1] = height;
        };
        host.engine.setCaptureListenerAsync(mCaptureListener);

        // Draws a 200 × 200 QR code at x 50, y 10 into a blank 300 × 220 image with a stride of
        // 300.
        byte[] image = ScanHost.draw(ScanHost.blank(300, 220), 300, BarcodeFormat.QR_CODE, "caller's image", 50, 10, 200, 200);
        host.engine.processImageAsync(image, 300, 220);
        host.idle();

        assertEquals(Arrays.asList("QR:caller's image"), host.sessions);
        assertArrayEquals(new int[] { 300, 220 }, captured);
    }

    @Test
    public void sessionFiltersDuplicatesAndExpiresCachedCodes() throws InterruptedException {
        // Duplicates within 500 ms are dropped, and entries leave the session's all-codes list
        // 1000 ms after they are seen.
        mSettings.setCodeDuplicateFilter(500);
        mSettings.setCodeCachingDuration(1000);
        ScanHost host = new ScanHost(mSettings);
        final List<Integer> allCodes = new ArrayList<Integer>();
        host.onScan = session -> allCodes.add(session.getAllCodes().size());
        byte[] frame = ScanHost.frameWith(BarcodeFormat.EAN_13, EAN);

        host.frame(frame);
        Thread.sleep(100);
        // About 100 ms after the first, this duplicate is filtered, leaving one session.
        host.frame(frame);
        assertEquals(1, host.sessions.size());

        Thread.sleep(600);
        // At about 700 ms the filter has passed, so the code is reported again and all codes holds
        // 2 entries; by about 2200 ms the earlier entries have expired, leaving 1.
        host.frame(frame);
        Thread.sleep(1500);
        host.frame(frame);
        assertEquals(Arrays.asList(1, 2, 1), allCodes);
    }

    @Test
    public void sessionKeepsDuplicatesOutUntilClearedInDidScan() throws InterruptedException {
        // With -1, a repeated code is filtered for as long as it stays in the session.
        mSettings.setCodeDuplicateFilter(-1);
        mSettings.setCodeCachingDuration(-1);
        ScanHost host = new ScanHost(mSettings);
        byte[] frame = ScanHost.frameWith(BarcodeFormat.EAN_13, EAN);

        host.frame(frame);
        Thread.sleep(50);
        host.frame(frame);
        assertEquals(1, host.sessions.size());

        // Clearing the session inside the callback lets the same code be reported on every
        // following frame.
        host.onScan = session -> session.clear();
        host.frame(ScanHost.frameWith(BarcodeFormat.QR_CODE, "new"));
        host.frame(frame);
        host.frame(frame);
        assertEquals(Arrays.asList("EAN13:" + EAN, "QR:new", "EAN13:" + EAN, "EAN13:" + EAN), host.sessions);
    }

    @Test
    public void stopScanningInDidScanClosesTheCamera() {
        ScanHost host = new ScanHost(mSettings);
        host.onScan = session -> session.stopScanning();

        // The camera is released and scanning is off right after the frame, with no idle in
        // between.
        host.frame(ScanHost.frameWith(BarcodeFormat.EAN_13, EAN));

        assertTrue(shadowOf(host.camera()).isReleased());
        assertFalse(host.engine.isScanning());
    }

    @Test
    public void pauseScanningInDidScanStopsReadingFramesUntilResumed() {
        ScanHost host = new ScanHost(mSettings);
        host.onScan = session -> session.pauseScanning();
        byte[] frame = ScanHost.frameWith(BarcodeFormat.EAN_13, EAN);

        host.frame(frame);
        host.onScan = null;
        // While paused the next frame is not reported, and the camera stays open.
        host.frame(frame);
        assertEquals(1, host.sessions.size());
        assertFalse(shadowOf(host.camera()).isReleased());

        // Resuming needs an idle before a frame is read again.
        host.engine.resumeScanningAsync();
        host.idle();
        host.frame(frame);
        assertEquals(2, host.sessions.size());
    }

    @Test
    public void switchedOffSymbologiesAreNotReported() {
        mSettings.setSymbologyEnabled(BelritraSDK.Symbology.EAN13, false);
        ScanHost host = new ScanHost(mSettings);
        byte[] ean = ScanHost.frameWith(BarcodeFormat.EAN_13, EAN);
        byte[] qr = ScanHost.frameWith(BarcodeFormat.QR_CODE, "two d");
        byte[] code128 = ScanHost.frameWith(BarcodeFormat.CODE_128, "ABC-128");

        // EAN-13 is off and Code 128 was never enabled, so neither of the first two frames is
        // reported.
        host.frame(ean);
        host.frame(code128);
        host.engine.setSymbologyEnabledAsync(BelritraSDK.Symbology.CODE128, true);
        host.frame(code128);
        // EAN-13 and UPC-12 share one switch.
        host.engine.setSymbologyEnabledAsync(BelritraSDK.Symbology.UPC12, true);
        host.frame(ean);
        // Turning 1D off hides EAN-13 again, and turning 2D off hides QR until forced 2D
        // recognition is switched on.
        host.engine.set1DScanningEnabledAsync(false);
        host.frame(ean);
        host.engine.set2DScanningEnabledAsync(false);
        host.frame(qr);
        host.engine.setForce2DRecognitionEnabledAsync(true);
        host.frame(qr);

        assertEquals(Arrays.asList("CODE128:ABC-128", "EAN13:" + EAN, "QR:two d"), host.sessions);
    }

    @Test
    public void maxNumberOfCodesPerFrameReportsTheNearestFirst() {
        ScanHost host = new ScanHost(mSettings);
        // Two 300 × 110 EAN-13 codes at x 170 share one frame: EAN_2 at y 330 and EAN at y 130.
        byte[] frame = ScanHost.draw(ScanHost.blank(), ScanHost.WIDTH, BarcodeFormat.EAN_13, EAN_2, 170, 330, 300, 110);
        ScanHost.draw(frame, ScanHost.WIDTH, BarcodeFormat.EAN_13, EAN, 170, 130, 300, 110);

        host.frame(frame);
        host.engine.setMaxNumberOfCodesPerFrameAsync(2);
        host.frame(frame);

        // At the default limit only EAN is reported; after raising it to 2 the session holds both
        // with EAN first, while scanned still gets only EAN, the first code.
        assertEquals(Arrays.asList("EAN13:" + EAN, "EAN13:" + EAN + " EAN13:" + EAN_2), host.sessions);
        assertEquals(Arrays.asList("EAN13:" + EAN, "EAN13:" + EAN), host.scanned);
    }

    @Test
    public void restrictedAreaReportsOnlyCodesInsideIt() {
        mSettings.enableRestrictedAreaScanning(true);
        mSettings.setScanningHotSpotHeight(0.2f);
        ScanHost host = new ScanHost(mSettings);
        // In portrait the display's band around the hot spot is a band across the frame's x axis.
        byte[] left = ScanHost.draw(ScanHost.blank(), ScanHost.WIDTH, BarcodeFormat.QR_CODE, "left", 20, 190, 100, 100);
        // Both QR codes are 100 × 100 at y 190: left spans x 20 to 120, and centre spans x 270 to
        // 370.
        byte[] centre = ScanHost.draw(ScanHost.blank(), ScanHost.WIDTH, BarcodeFormat.QR_CODE, "centre", 270, 190, 100, 100);

        // With a 0.2 hot-spot band only the centre code lies inside the area.
        host.frame(left);
        host.frame(centre);
        // The new area covers the first 30% of the display's height, which by the note above
        // reaches the left code and not the centre one.
        host.engine.setActiveScanningAreaAsync(1, new RectF(0, 0, 1, 0.3f));
        host.frame(centre);
        host.frame(left);

        assertEquals(Arrays.asList("QR:centre", "QR:left"), host.sessions);
    }

    @Test
    public void cameraThatFailsToOpenShowsCameraError() {
        // The flag makes the camera fail to open while the host is built.
        RecordingCamera.sFailToOpen = true;
        new ScanHost(mSettings);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Camera Error", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void legacyModeTurnsTheDetectorAndTheViewfinder() throws Exception {
        // Landscape with rotation 90 is the device state for both passes, and only the legacy flag
        // differs.
        RuntimeEnvironment.setQualifiers("+land");
        Display display = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        final List<Double> angles = new ArrayList<Double>();
        byte[] frame = ScanHost.frameWith(BarcodeFormat.QR_CODE, "legacy");

        for (boolean isLegacy : new boolean[] { false, true }) {
            ScanHost host = new ScanHost(mSettings, isLegacy);
            // Collects the angle of the first new code in each pass.
            host.onScan = session -> angles.add(((ScanSession) session).getNewCodes().get(0).getAngle());
            host.frame(frame);
            if (isLegacy) {
                // The viewfinder's size is read by reflection from the overlay's private
                // mViewFinder field.
                Field field = host.picker.getChildAt(1).getClass().getDeclaredField("mViewFinder");
                field.setAccessible(true);
                Point size = ((ViewFinder) field.get(host.picker.getChildAt(1))).getSize();
                int width = host.picker.getChildAt(1).getWidth();
                int height = host.picker.getChildAt(1).getHeight();
                // In legacy mode the viewfinder is 30% of the overlay's width and 70% of its
                // height.
                assertEquals(new Point((int) (width * 0.3f), (int) (height * 0.7f)), size);
            }
        }
        // Without legacy mode the code's angle is 0, and with it the angle is 90.
        assertEquals(Arrays.asList(0.0, 90.0), angles);
    }
}
