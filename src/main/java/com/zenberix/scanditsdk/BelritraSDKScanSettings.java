package com.zenberix.scanditsdk;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.scanditsdk.interfaces.BelritraSDK;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * The settings a scan starts with: symbologies, camera, recognition, session rules and the
 * scanning area. Hand them to the picker; EngineThread reads them when it is initialized.
 */
public class BelritraSDKScanSettings {

    /**
     * EnumSet starts empty, so no symbology is read until one is enabled. The getter returns this
     * live set, not a copy.
     */
    private final Set<BelritraSDK.Symbology> mEnabledSymbologies = EnumSet.noneOf(BelritraSDK.Symbology.class);
    /**
     * 0 is the back camera, 1 the front. Other values are stored without a check.
     */
    private int mCameraFacingPreference = 0;
    private BelritraSDK.WorkingRange mWorkingRange = BelritraSDK.WorkingRange.STANDARD_RANGE;
    private float mRelativeZoom = 0;
    private boolean mColorInverted2dRecognition = false;
    /**
     * Defaults to type 1. The setter does not check the 0..4 range.
     */
    private int mMsiPlesseyChecksumType = 1;
    private boolean mMicroDataMatrix = false;
    private boolean mForce2dRecognition = false;
    /**
     * 1000 ms by default. -1 keeps codes until the session is cleared.
     */
    private int mCodeCachingDuration = 1000;
    /**
     * 0 by default.
     */
    private int mCodeDuplicateFilter = 0;
    private boolean mHighDensityMode = false;
    /**
     * Values of any type, stored as given. getProperties returns this map itself.
     */
    private final HashMap<String, Object> mProperties = new HashMap<String, Object>();
    /**
     * Centre of the view by default. The getter returns this same object, which setScanningHotSpot
     * changes in place.
     */
    private final PointF mHotSpot = new PointF(0.5f, 0.5f);
    /**
     * With the hot spot at y 0.5, the default height of 0.25 gives a fallback band from 0.375 to
     * 0.625.
     */
    private float mHotSpotHeight = 0.25f;
    private boolean mRestrictedAreaScanning = false;
    /**
     * Index 0 is landscape, 1 portrait. Any other index throws ArrayIndexOutOfBoundsException in
     * both accessors.
     */
    private final RectF[] mActiveScanningAreas = new RectF[2];

    /**
     * Settings with every symbology off, the back camera and the whole frame scanned.
     */
    public BelritraSDKScanSettings() {
    }

    /**
     * @return the symbologies switched on.
     */
    public Set<BelritraSDK.Symbology> getEnabledSymbologies() {
        return mEnabledSymbologies;
    }

    /**
     * Switches a symbology on or off.
     */
    public void setSymbologyEnabled(BelritraSDK.Symbology symbology, boolean enabled) {
        // Enabling a symbology twice, or disabling one that is absent, changes nothing.
        if (enabled) {
            mEnabledSymbologies.add(symbology);
        } else {
            mEnabledSymbologies.remove(symbology);
        }
    }

    /**
     * @return 0 for the back camera, 1 for the front camera.
     */
    public int getCameraFacingPreference() {
        return mCameraFacingPreference;
    }

    /**
     * @param facing 0 for the back camera, 1 for the front camera.
     */
    public void setCameraFacingPreference(int facing) {
        mCameraFacingPreference = facing;
    }

    /**
     * @return the distance at which codes are expected.
     */
    public BelritraSDK.WorkingRange getWorkingRange() {
        return mWorkingRange;
    }

    /**
     * Sets the distance at which codes are expected.
     */
    public void setWorkingRange(BelritraSDK.WorkingRange workingRange) {
        mWorkingRange = workingRange;
    }

    /**
     * @return the zoom as a fraction of the camera's maximum; 0 leaves it alone.
     */
    public float getRelativeZoom() {
        return mRelativeZoom;
    }

    /**
     * Sets the zoom as a fraction of the camera's maximum.
     */
    public void setRelativeZoom(float zoom) {
        mRelativeZoom = zoom;
    }

    /**
     * @return whether light-on-dark 2D codes are read too.
     */
    public boolean isColorInverted2dRecognitionEnabled() {
        return mColorInverted2dRecognition;
    }

    /**
     * Sets whether light-on-dark 2D codes are read too.
     */
    public void setColorInverted2dRecognitionEnabled(boolean enabled) {
        mColorInverted2dRecognition = enabled;
    }

    /**
     * @return the MSI Plessey checksum type, 0 to 4.
     */
    public int getMsiPlesseyChecksumType() {
        return mMsiPlesseyChecksumType;
    }

    /**
     * Sets the MSI Plessey checksum type, 0 to 4.
     */
    public void setMsiPlesseyChecksumType(int checksumType) {
        mMsiPlesseyChecksumType = checksumType;
    }

    /**
     * @return whether micro Data Matrix codes are looked for.
     */
    public boolean isMicroDataMatrixEnabled() {
        return mMicroDataMatrix;
    }

    /**
     * Sets whether micro Data Matrix codes are looked for; on, it forces 2D recognition.
     */
    public void setMicroDataMatrixEnabled(boolean enabled) {
        mMicroDataMatrix = enabled;
    }

    /**
     * @return whether 2D recognition is forced on.
     */
    public boolean is2dRecognitionForced() {
        return mForce2dRecognition;
    }

    /**
     * Sets whether 2D recognition is forced on.
     */
    public void setForce2dRecognition(boolean force) {
        mForce2dRecognition = force;
    }

    /**
     * @return how long, in ms, the session keeps a code; -1 until cleared.
     */
    public int getCodeCachingDuration() {
        return mCodeCachingDuration;
    }

    /**
     * Sets how long, in ms, the session keeps a code; -1 until cleared.
     */
    public void setCodeCachingDuration(int duration) {
        mCodeCachingDuration = duration;
    }

    /**
     * @return how long, in ms, a repeated code is not reported again; -1 while it is kept.
     */
    public int getCodeDuplicateFilter() {
        return mCodeDuplicateFilter;
    }

    /**
     * Sets how long, in ms, a repeated code is not reported again; -1 while it is kept.
     */
    public void setCodeDuplicateFilter(int filter) {
        mCodeDuplicateFilter = filter;
    }

    /**
     * @return whether the camera runs at the high density resolution.
     */
    public boolean isHighDensityModeEnabled() {
        return mHighDensityMode;
    }

    /**
     * Sets whether the camera runs at the high density resolution.
     */
    public void setHighDensityModeEnabled(boolean enabled) {
        mHighDensityMode = enabled;
    }

    /**
     * @return the further engine properties set by name.
     */
    public HashMap<String, Object> getProperties() {
        return mProperties;
    }

    /**
     * Sets a further engine property by name.
     */
    public void setProperty(String key, Object value) {
        mProperties.put(key, value);
    }

    /**
     * @return the point, as fractions of the view, around which codes are looked for first.
     */
    public PointF getScanningHotSpot() {
        return mHotSpot;
    }

    /**
     * Sets the hot spot as fractions of the view.
     */
    public void setScanningHotSpot(float x, float y) {
        mHotSpot.set(x, y);
    }

    /**
     * Sets the height, as a fraction of the view, of the band scanned around the hot spot.
     */
    public void setScanningHotSpotHeight(float height) {
        mHotSpotHeight = height;
    }

    /**
     * Restricts scanning to the active scanning area.
     */
    public void enableRestrictedAreaScanning(boolean enabled) {
        mRestrictedAreaScanning = enabled;
    }

    /**
     * Sets the area scanned while scanning is restricted, for orientation 0 (landscape) or 1
     * (portrait).
     */
    public void setActiveScanningArea(int orientation, RectF area) {
        // The given rect is stored as it is, so later changes to it change the scanned area.
        mActiveScanningAreas[orientation] = area;
    }

    /**
     * @return the area scanned for orientation 0 (landscape) or 1 (portrait): the whole view while
     * scanning is not restricted, else the area set, else a full-width band around the hot spot.
     */
    public RectF getActiveScanningArea(int orientation) {
        if (!mRestrictedAreaScanning) {
            // A new rect on each call, so callers may change it freely.
            return new RectF(0, 0, 1, 1);
        }
        if (mActiveScanningAreas[orientation] != null) {
            return mActiveScanningAreas[orientation];
        }
        // Clamped to 0..1. For example, a hot spot at y 0.9 with height 0.25 gives 0.775..1 rather
        // than 0.775..1.025.
        return new RectF(0, Math.max(0, mHotSpot.y - mHotSpotHeight / 2),
                1, Math.min(1, mHotSpot.y + mHotSpotHeight / 2));
    }
}
