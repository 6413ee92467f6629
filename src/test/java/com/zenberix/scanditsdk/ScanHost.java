package com.zenberix.scanditsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.zenberix.scanditsdk.interfaces.BelritraSDKCode;
import com.zenberix.scanditsdk.interfaces.BelritraSDKListener;
import com.zenberix.scanditsdk.interfaces.BelritraSDKOnScanListener;
import com.zenberix.scanditsdk.interfaces.BelritraSDKScanSession;
import com.zenberix.scanditsdk.internal.EngineThread;
import com.zenberix.scanditsdk.internal.location.LocationHub;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: plays the host app (an Activity showing a picker, with listeners) and the device
 * (surface, camera frames) under Robolectric.
 */
public class ScanHost implements BelritraSDKListener, BelritraSDKOnScanListener {

    /**
     * frame() builds frames of this size, so luminance passed to it must hold at most WIDTH *
     * HEIGHT bytes.
     */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    final Activity activity;
    final BelritraSDKBarcodePicker picker;
    final EngineThread engine;
    /** "SYMBOLOGY:data" per didScanBarcode, and "search:text" per didManualSearch. */
    final List<String> scanned = new CopyOnWriteArrayList<String>();
    /** The newly decoded codes of each didScan, as "SYMBOLOGY:data" joined by spaces. */
    final List<String> sessions = new CopyOnWriteArrayList<String>();
    /** What a didScan call does to the session it is given, if anything. */
    volatile SessionAction onScan = null;

    interface SessionAction {
        void apply(BelritraSDKScanSession session);
    }

    ScanHost(BelritraSDKScanSettings settings) {
        this(settings, false);
    }

    /**
     * Starts a fresh engine, shows a picker in an Activity, creates its surface and starts
     * scanning.
     */
    ScanHost(BelritraSDKScanSettings settings, boolean isLegacy) {
        // Reset before the picker is built, so no engine, hub or opened camera from an earlier
        // test carries over.
        resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        picker = new BelritraSDKBarcodePicker(activity, "app-key", settings, isLegacy);
        activity.setContentView(picker);
        engine = EngineThread.getInstance();
        picker.getOverlayView().addListener(this);
        engine.addOnScanListenerAsync(this);
        // The cast relies on the picker's first child being its preview.
        SurfaceView preview = (SurfaceView) picker.getChildAt(0);
        // Robolectric's fake holder only stores callbacks and never calls surfaceCreated itself.
        // Without this call no surface is ever reported.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        picker.startScanning();
        idle();
    }

    /**
     * Gives the device a back camera (id 0) and, if asked, a front camera (id 1).
     */
    static void addCameras(boolean front) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        if (front) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(1, info);
        }
    }

    /**
     * A new engine thread and location hub for each test, and no camera opened yet.
     */
    static void resetSingletons() {
        try {
            Field engine = EngineThread.class.getDeclaredField("sInstanceReference");
            engine.setAccessible(true);
            @SuppressWarnings("unchecked")
            WeakReference<EngineThread> old = (WeakReference<EngineThread>) engine.get(null);
            // An engine from an earlier test that is still reachable is quit before its reference
            // is cleared.
            if (old != null && old.get() != null) {
                old.get().quit();
            }
            engine.set(null, null);
            Field hub = LocationHub.class.getDeclaredField("sInstance");
            hub.setAccessible(true);
            hub.set(null, null);
        } catch (ReflectiveOperationException e) {
            // Reflection fails only when these field names no longer match, which breaks every
            // test using this host.
            throw new AssertionError(e);
        }
        // Until this host's picker opens a camera, camera() returns null.
        RecordingCamera.sLastOpened = null;
    }

    /**
     * Lets the engine's and the main thread's messages through.
     */
    void idle() {
        // Messages run on one looper can post more to the other, so a single pass of each could
        // leave work undone. The loop repeats both.
        for (int i = 0; i < 3; i++) {
            shadowOf(engine.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Camera camera() {
        return RecordingCamera.sLastOpened;
    }

    /**
     * Hands the camera an NV21 preview frame with the given luminance, and lets it through.
     */
    void frame(byte[] luminance) {
        // NV21 is width * height luminance bytes followed by half as many chroma bytes: 640 * 480
        // * 3 / 2 = 460800.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        // 128 is neutral chroma. Only the luminance part is overwritten below.
        Arrays.fill(nv21, (byte) 128);
        System.arraycopy(luminance, 0, nv21, 0, luminance.length);
        // Needs a camera opened through RecordingCamera; before that, camera() is null.
        shadowOf(camera()).invokePreviewCallback(nv21);
        idle();
    }

    /**
     * @return a white image of the preview size.
     */
    static byte[] blank() {
        return blank(WIDTH, HEIGHT);
    }

    public static byte[] blank(int width, int height) {
        byte[] image = new byte[width * height];
        Arrays.fill(image, (byte) 255);
        return image;
    }

    /**
     * Renders a code with ZXing's writers into the image, its top left corner at (left, top).
     */
    public static byte[] draw(byte[] image, int imageWidth, BarcodeFormat format, String text,
            int left, int top, int width, int height) {
        try {
            // ZXing returns a matrix larger than asked when the code needs more room. It must
            // still fit at (left, top), or its pixels wrap into the next row or run past the
            // array.
            BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        image[(top + y) * imageWidth + left + x] = 0;
                    }
                }
            }
            return image;
        } catch (WriterException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * @return a preview frame with one code, drawn around the frame's centre.
     */
    static byte[] frameWith(BarcodeFormat format, String text) {
        // Only QR gets the square shape; every other format is drawn 300 x 120.
        boolean is2d = format == BarcodeFormat.QR_CODE;
        int width = is2d ? 200 : 300;
        int height = is2d ? 200 : 120;
        // QR: 200 x 200 at (220, 140). Other formats: 300 x 120 at (170, 180).
        return draw(blank(), WIDTH, format, text, (WIDTH - width) / 2, (HEIGHT - height) / 2, width, height);
    }

    @Override
    public void didScanBarcode(String barcode, String symbology) {
        scanned.add(symbology + ":" + barcode);
    }

    @Override
    public void didManualSearch(String entry) {
        scanned.add("search:" + entry);
    }

    @Override
    public void didScan(BelritraSDKScanSession session) {
        StringBuilder codes = new StringBuilder();
        for (BelritraSDKCode code : session.getNewlyDecodedCodes()) {
            // The separator goes only between codes. A session with no newly decoded codes adds an
            // empty string.
            codes.append(codes.length() > 0 ? " " : "").append(code.getSymbologyString()).append(':').append(code.getData());
        }
        sessions.add(codes.toString());
        if (onScan != null) {
            onScan.apply(session);
        }
    }
}
