/*
 * Builds ScanExampleActivity through setup(), so the picker's startScanning has already run by the
 * time the preview surface is announced. The test then reads the camera recorded by
 * RecordingCamera and feeds it one NV21 frame for each requested code, each drawn with ZXing at
 * the preview's own size. Finally it pauses the Activity, and the results appear only as the
 * Activity's printed lines.
 */
package com.zenberix.scanditsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.zenberix.scanditsdk.RecordingCamera;
import com.zenberix.scanditsdk.ScanHost;
import com.zenberix.scanditsdk.internal.EngineThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * Runs the README's example under Robolectric, doing the host's part: it creates the preview
 * surface and, as the camera, hands in one frame per code given in -Dcodes (SYMBOLOGY:text, comma
 * separated; EAN13, UPC12, CODE128 or QR).
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExampleRunner {

    @Test
    public void run() {
        // Registers a back camera with id 0 so that the picker has a camera it can open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<ScanExampleActivity> controller = Robolectric.buildActivity(ScanExampleActivity.class).setup();

        // The content view's first child is the picker set by setContentView, and the picker's
        // first child is its preview SurfaceView.
        ViewGroup picker = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView preview = (SurfaceView) picker.getChildAt(0);
        // The fake holder never makes a surface of its own, so each registered callback is told of
        // one here by hand.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        idle();

        // Frames are sized from this camera's preview parameters, not from ScanHost's fixed 640 x
        // 480.
        Camera camera = RecordingCamera.sLastOpened;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The split is made only at commas followed by letters or digits and a colon, so the
        // default value gives "EAN13:5901234123457" and "QR:Hello, example", and the comma inside
        // the text is kept.
        for (String code : System.getProperty("codes", "EAN13:5901234123457,QR:Hello, example").split(",(?=[A-Z0-9]+:)")) {
            // The limit of 2 keeps any further colons in the text.
            String[] parts = code.split(":", 2);
            // Any name other than QR, UPC12 or CODE128 falls back to EAN-13.
            BarcodeFormat format = parts[0].equals("QR") ? BarcodeFormat.QR_CODE
                    : parts[0].equals("UPC12") ? BarcodeFormat.UPC_A
                    : parts[0].equals("CODE128") ? BarcodeFormat.CODE_128 : BarcodeFormat.EAN_13;
            // For a 640 x 480 preview this gives a 240 x 160 box for QR and 320 x 160 for the
            // others, drawn at (200, 160) and (160, 160).
            int codeWidth = format == BarcodeFormat.QR_CODE ? size.height / 2 : size.width / 2;
            int codeHeight = size.height / 3;
            // NV21 holds width * height luminance bytes followed by half as many chroma bytes, and
            // 128 is neutral chroma; the drawn luminance then replaces the first plane.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            byte[] luminance = ScanHost.draw(ScanHost.blank(size.width, size.height), size.width, format, parts[1],
                    (size.width - codeWidth) / 2, (size.height - codeHeight) / 2, codeWidth, codeHeight);
            System.arraycopy(luminance, 0, frame, 0, luminance.length);
            shadowOf(camera).invokePreviewCallback(frame);
            idle();
        }
        // pause() runs onPause, which stops scanning; the idle that follows lets the stop take
        // effect.
        controller.pause();
        idle();
    }

    /**
     * Runs the engine looper and the main looper three times each, so messages that one posts to
     * the other also get through.
     */
    private static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(EngineThread.getInstance().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
