/*
 * Stand-in for the native scanning engine, which can't be had here. It hands decoding on to ZXing
 * (com.google.zxing:core) and answers the engine's focus requests; the engine's analytics, tuning
 * and licence calls are kept with no effect. It sends nothing anywhere and makes no licence
 * decision.
 */
package com.zenberix.scanditsdk;

import android.location.Location;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decodes camera frames and tells the camera where and how to focus.
 */
public class BelritraSDKBarcodeReader {

    private static final Set<BarcodeFormat> FORMATS_2D = EnumSet.of(BarcodeFormat.PDF_417,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC);
    private static final Map<BarcodeFormat, String> SYMBOLOGY_NAMES = new EnumMap<BarcodeFormat, String>(BarcodeFormat.class);
    static {
        SYMBOLOGY_NAMES.put(BarcodeFormat.EAN_13, "EAN13");
        SYMBOLOGY_NAMES.put(BarcodeFormat.UPC_A, "UPC12");
        SYMBOLOGY_NAMES.put(BarcodeFormat.UPC_E, "UPCE");
        SYMBOLOGY_NAMES.put(BarcodeFormat.CODE_39, "CODE39");
        SYMBOLOGY_NAMES.put(BarcodeFormat.PDF_417, "PDF417");
        SYMBOLOGY_NAMES.put(BarcodeFormat.DATA_MATRIX, "DATAMATRIX");
        SYMBOLOGY_NAMES.put(BarcodeFormat.QR_CODE, "QR");
        SYMBOLOGY_NAMES.put(BarcodeFormat.ITF, "ITF");
        SYMBOLOGY_NAMES.put(BarcodeFormat.CODE_128, "CODE128");
        SYMBOLOGY_NAMES.put(BarcodeFormat.CODE_93, "CODE93");
        SYMBOLOGY_NAMES.put(BarcodeFormat.RSS_14, "GS1_DATABAR");
        SYMBOLOGY_NAMES.put(BarcodeFormat.RSS_EXPANDED, "GS1_DATABAR_EXPANDED");
        SYMBOLOGY_NAMES.put(BarcodeFormat.CODABAR, "CODABAR");
        SYMBOLOGY_NAMES.put(BarcodeFormat.EAN_8, "EAN8");
        SYMBOLOGY_NAMES.put(BarcodeFormat.AZTEC, "AZTEC");
    }

    private static final int FOCUS_AUTO = 1;
    private static final int FOCUS_CONTINUOUS = 4;
    private static final int TRIGGER_NONE = 0;
    private static final int TRIGGER_ON_AREA = 1;
    private static final int TRIGGER_CONTINUOUS = 2;

    private final MultiFormatReader mReader = new MultiFormatReader();
    private final Set<BarcodeFormat> mFormats = EnumSet.noneOf(BarcodeFormat.class);
    private boolean m2dEnabled = true;
    private boolean m2dForced = false;
    private boolean mInverse = false;
    private boolean mTryHarder = false;
    private int mMaxCodes = 1;
    private boolean mTurnedFirst = false;
    private float[] mArea = { 0, 0, 1, 1 };
    private float mHotSpotX = 0.5f;
    private float mHotSpotY = 0.5f;
    private List<byte[]> mResults = new ArrayList<byte[]>();

    private boolean mAutoFocusEnabled = true;
    private boolean mAreaFocusRequested = false;
    private int mCapabilityTrigger = TRIGGER_NONE;
    private float mFocusX = 0.5f;
    private float mFocusY = 0.5f;
    private int mRangeRestriction = 2;

    public BelritraSDKBarcodeReader() {
    }

    // ---------- Decoding ----------

    /**
     * Decodes the luminance (the first width * height bytes) inside the restricted area, as it is
     * and turned by 90 degrees.
     */
    public void processImage(byte[] data, int length, int width, int height) {
        mResults = new ArrayList<byte[]>();
        Map<DecodeHintType, Object> hints = decodeHints();
        if (hints == null) {
            return;
        }

        int left = clamp(Math.round(mArea[0] * width), 0, width - 1);
        int top = clamp(Math.round(mArea[1] * height), 0, height - 1);
        int cropWidth = clamp(Math.round(mArea[2] * width), 1, width - left);
        int cropHeight = clamp(Math.round(mArea[3] * height), 1, height - top);
        byte[] turned = new byte[cropWidth * cropHeight];
        for (int y = 0; y < cropHeight; y++) {
            for (int x = 0; x < cropWidth; x++) {
                // Turned clockwise: the crop's row y becomes the turned image's column
                // cropHeight - 1 - y.
                turned[x * cropHeight + cropHeight - 1 - y] = data[(top + y) * width + left + x];
            }
        }

        List<Found> found = new ArrayList<Found>();
        for (int pass = 0; pass < 2; pass++) {
            boolean isTurned = (pass == 0) == mTurnedFirst;
            // The frame is read through a crop window as it is; the turned crop is its own image.
            PlanarYUVLuminanceSource source = isTurned
                    ? new PlanarYUVLuminanceSource(turned, cropHeight, cropWidth, 0, 0, cropHeight, cropWidth, false)
                    : new PlanarYUVLuminanceSource(data, width, height, left, top, cropWidth, cropHeight, false);
            for (Result result : decode(source, hints)) {
                Found code = new Found(result, isTurned, left, top, cropHeight);
                if (!contains(found, code)) {
                    found.add(code);
                }
            }
            if (mMaxCodes <= 1 && !found.isEmpty()) {
                break;
            }
        }

        final float hotX = mHotSpotX * width;
        final float hotY = mHotSpotY * height;
        Collections.sort(found, new Comparator<Found>() {
            @Override
            public int compare(Found a, Found b) {
                return Float.compare(a.distanceTo(hotX, hotY), b.distanceTo(hotX, hotY));
            }
        });
        for (Found code : found.subList(0, Math.min(found.size(), mMaxCodes))) {
            mResults.add(code.toJson());
        }
    }

    /**
     * @return the codes found by the last processImage, each once, as UTF-8 JSON.
     */
    public byte[][] fetchResults() {
        byte[][] results = mResults.toArray(new byte[0][]);
        mResults = new ArrayList<byte[]>();
        return results;
    }

    /**
     * Drops results not yet fetched and any focus request not yet read.
     */
    public void resetEngine() {
        mResults = new ArrayList<byte[]>();
        mAreaFocusRequested = false;
        mCapabilityTrigger = TRIGGER_NONE;
    }

    private Map<DecodeHintType, Object> decodeHints() {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        formats.addAll(mFormats);
        if (!m2dEnabled && !m2dForced) {
            formats.removeAll(FORMATS_2D);
        }
        // ZXing reads every format when given none, so nothing switched on means nothing read.
        if (formats.isEmpty()) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (mTryHarder) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        if (mInverse) {
            hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        }
        return hints;
    }

    private Result[] decode(PlanarYUVLuminanceSource source, Map<DecodeHintType, Object> hints) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            if (mMaxCodes > 1) {
                return new GenericMultipleBarcodeReader(mReader).decodeMultiple(bitmap, hints);
            }
            return new Result[] { mReader.decode(bitmap, hints) };
        } catch (ReaderException e) {
            return new Result[0];
        } finally {
            mReader.reset();
        }
    }

    private static boolean contains(List<Found> found, Found code) {
        for (Found other : found) {
            if (other.mSymbology.equals(code.mSymbology) && other.mData.equals(code.mData)) {
                return true;
            }
        }
        return false;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A decoded code with its place in frame pixels.
     */
    private static final class Found {
        final String mData;
        final String mSymbology;
        final float mCenterX;
        final float mCenterY;
        final int mSizeX;
        final int mSizeY;
        final int mAngle;

        Found(Result result, boolean turned, int left, int top, int cropHeight) {
            mData = result.getText();
            mSymbology = SYMBOLOGY_NAMES.get(result.getBarcodeFormat());
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            ResultPoint[] points = result.getResultPoints();
            for (ResultPoint point : points) {
                minX = Math.min(minX, point.getX());
                maxX = Math.max(maxX, point.getX());
                minY = Math.min(minY, point.getY());
                maxY = Math.max(maxY, point.getY());
            }
            float x = (minX + maxX) / 2;
            float y = (minY + maxY) / 2;
            mSizeX = Math.round(maxX - minX);
            // A 1D code's points lie on one line.
            mSizeY = points.length > 2 ? Math.round(maxY - minY) : mSizeX / 4;
            mAngle = turned ? 90 : 0;
            // Back out of the turn (the turned image's (x, y) is the crop's (y, cropHeight - 1 - x))
            // and the crop.
            mCenterX = left + (turned ? y : x);
            mCenterY = top + (turned ? cropHeight - 1 - x : y);
        }

        float distanceTo(float x, float y) {
            return (mCenterX - x) * (mCenterX - x) + (mCenterY - y) * (mCenterY - y);
        }

        byte[] toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("data", mData);
                json.put("symbology", mSymbology);
                json.put("center_x", Math.round(mCenterX));
                json.put("center_y", Math.round(mCenterY));
                json.put("size_x", mSizeX);
                json.put("size_y", mSizeY);
                json.put("angle", mAngle);
                json.put("hint", 0);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    // ---------- Where and how to decode ----------

    /**
     * The area to decode, as fractions of the frame.
     */
    public void setRelativeRestrictedArea(float left, float top, float width, float height) {
        mArea = new float[] { left, top, width, height };
    }

    public void setHotSpot(float x, float y) {
        mHotSpotX = x;
        mHotSpotY = y;
    }

    /**
     * 90 tries the turned image first.
     */
    public void setDefaultDetectorAngle(int angle) {
        mTurnedFirst = angle == 90;
    }

    public void setMaxNumberOfCodesPerFrame(int maxNumberOfCodes) {
        mMaxCodes = maxNumberOfCodes;
    }

    public void setInverseDetectionActive(boolean active) {
        mInverse = active;
    }

    public void setEnableBlurryRecognition(boolean enabled) {
        mTryHarder = enabled;
    }

    public void setEnable2dRecognition(boolean enabled) {
        m2dEnabled = enabled;
    }

    public void force2dRecognition(boolean force) {
        m2dForced = force;
    }

    private void enableFormats(boolean enable, BarcodeFormat... formats) {
        for (BarcodeFormat format : formats) {
            if (enable) {
                mFormats.add(format);
            } else {
                mFormats.remove(format);
            }
        }
    }

    public void enableEan13Upc12(boolean enable) {
        enableFormats(enable, BarcodeFormat.EAN_13, BarcodeFormat.UPC_A);
    }

    public void enableUpce(boolean enable) {
        enableFormats(enable, BarcodeFormat.UPC_E);
    }

    public void enableCode39(boolean enable) {
        enableFormats(enable, BarcodeFormat.CODE_39);
    }

    public void enableItf(boolean enable) {
        enableFormats(enable, BarcodeFormat.ITF);
    }

    public void enableEan128(boolean enable) {
        enableFormats(enable, BarcodeFormat.CODE_128);
    }

    public void enableCode93(boolean enable) {
        enableFormats(enable, BarcodeFormat.CODE_93);
    }

    public void enableGS1DataBar(boolean enable) {
        enableFormats(enable, BarcodeFormat.RSS_14);
    }

    public void enableGS1DataBarExpanded(boolean enable) {
        enableFormats(enable, BarcodeFormat.RSS_EXPANDED);
    }

    public void enableCodabar(boolean enable) {
        enableFormats(enable, BarcodeFormat.CODABAR);
    }

    public void enableEan8(boolean enable) {
        enableFormats(enable, BarcodeFormat.EAN_8);
    }

    public void enablePdf417(boolean enable) {
        enableFormats(enable, BarcodeFormat.PDF_417);
    }

    public void enableDataMatrix(boolean enable) {
        enableFormats(enable, BarcodeFormat.DATA_MATRIX);
    }

    public void enableQR(boolean enable) {
        enableFormats(enable, BarcodeFormat.QR_CODE);
    }

    public void enableAztec(boolean enable) {
        enableFormats(enable, BarcodeFormat.AZTEC);
    }

    /**
     * Kept: ZXing reads no MSI Plessey, so none is found.
     */
    public void enableMsiPlessey(boolean enable) {
    }

    // ---------- Focus ----------

    /**
     * Takes the camera's focus modes: 1 auto, 2 macro, 4 continuous. The next focus request
     * follows from them.
     */
    public void setCameraCapabilities(int focusBitMask) {
        if ((focusBitMask & FOCUS_CONTINUOUS) != 0) {
            mCapabilityTrigger = TRIGGER_CONTINUOUS;
        } else if ((focusBitMask & FOCUS_AUTO) != 0) {
            mCapabilityTrigger = TRIGGER_ON_AREA;
        } else {
            mCapabilityTrigger = TRIGGER_NONE;
        }
    }

    /**
     * Asks for focus on a point, as fractions of the landscape frame.
     */
    public void focusAtPoint(float x, float y) {
        mFocusX = x;
        mFocusY = y;
        mAreaFocusRequested = true;
    }

    /**
     * With auto focus off, requests are dropped and no focus is asked of the camera.
     */
    public void setAutoFocusEnabled(boolean enabled) {
        mAutoFocusEnabled = enabled;
    }

    /**
     * @return 1 (on area) or 2 (continuous) once for each request while auto focus is on, else 0.
     */
    public int getFocusTrigger() {
        int trigger = TRIGGER_NONE;
        if (mAreaFocusRequested) {
            trigger = TRIGGER_ON_AREA;
            mAreaFocusRequested = false;
        } else if (mCapabilityTrigger != TRIGGER_NONE) {
            trigger = mCapabilityTrigger;
            mCapabilityTrigger = TRIGGER_NONE;
        }
        return mAutoFocusEnabled ? trigger : TRIGGER_NONE;
    }

    /**
     * @return {x, y, width, height} in the camera's -1000..1000 area space: a 200 x 200 box around
     * the point asked for.
     */
    public int[] getFocusRect() {
        int x = clamp(Math.round(mFocusX * 2000 - 1000), -900, 900);
        int y = clamp(Math.round(mFocusY * 2000 - 1000), -900, 900);
        return new int[] { x - 100, y - 100, 200, 200 };
    }

    /**
     * @return 0 near, 1 far, 2 none.
     */
    public int getFocusRangeRestriction() {
        return mRangeRestriction;
    }

    /**
     * 0 standard, 1 long range, 2 high density.
     */
    public void setWorkingRange(int workingRange) {
        mRangeRestriction = (workingRange == 1) ? 1 : (workingRange == 2) ? 0 : 2;
    }

    // ---------- Kept, with no effect on decoding ----------

    public void initialize(File workingDirectory) {
    }

    public void setCameraUsed(int camera) {
    }

    public void setOrientation(int orientation) {
    }

    public void setEnableSharpRecognition(boolean enabled) {
    }

    public void setEnableCheckDefaultLocation(boolean enabled) {
    }

    public void setRecordAllScans(boolean enabled) {
    }

    public void setMsiPlesseyChecksumType(int checksumType) {
    }

    public void setHighDensityModeEnabled(boolean enabled) {
    }

    public void setFedexModeEnabled(boolean enabled) {
    }

    public void setGlareCompensationEnabled(boolean enabled) {
    }

    public void setImprovedMicroDataMatrixRecognitionActive(boolean active) {
    }

    public void setScanLocation(Location location) {
    }

    public void setLegacyDeviceId(String deviceId) {
    }

    public void setDeviceId(String deviceId) {
    }

    public void setDeviceModel(String model) {
    }

    public void setPlatform(String platform) {
    }

    public void setPlatformVersion(String version) {
    }

    public void setUsedFramework(String framework) {
    }

    public void setupLicenseInformation(String appKey, String appId) {
    }
}
