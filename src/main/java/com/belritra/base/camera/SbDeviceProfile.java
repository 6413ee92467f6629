/*
 * Describes per-device camera quirks. The static factory create picks a concrete profile from a
 * model string. Each profile records, at construction, which camera ids face front and back,
 * whether the screen counts as a tablet, and which torch, continuous-focus and macro features to
 * suppress. Callers then query these flags, ask for a torch flash mode for given
 * Camera.Parameters, let the subclass adjust those parameters, and obtain a resolution strategy.
 * Apart from the protected focus-on-area flag, which subclasses may set, the fields are written
 * only during construction.
 */
package com.belritra.base.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belritra.base.camera.resolution.SbLegacyResolutionStrategy;
import com.belritra.base.camera.resolution.SbResolutionStrategy;

import java.util.List;

public abstract class SbDeviceProfile {

    private boolean mIsTablet = false;
    private boolean mDisableTorch = false;
    private boolean mDisableContinuous = false;
    private boolean mDisableMacro = false;
    /**
     * Defaults to true; subclasses may switch it off, as the Glass profile does in its
     * constructor.
     */
    protected boolean mSupportsFocusOnAreaDuringContinuous = true;
    /**
     * Set by a field initializer, so isCyanogenMod runs before the constructor body. It is true
     * only on Jelly Bean or later when neither the os.version property nor Build.HOST contains the
     * lowercase text cyanogenmod, since the match is case-sensitive.
     */
    private boolean mUseTextureView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
            && !isCyanogenMod();
    /**
     * Camera ids come from the first-match searches, or are -1 when no camera faces that way;
     * hasFrontCamera and hasBackCamera test for a non-negative id.
     */
    private int mFrontCamera;
    private int mBackCamera;

    /**
     * Camera ids are looked up through the static Camera API here, so each profile construction
     * queries the camera service; the three disable flags come straight from create.
     */
    SbDeviceProfile(Context context, boolean disableTorch,
            boolean disableContinuous, boolean disableMacro) {
        mFrontCamera = getFirstFrontCamera();
        mBackCamera = getFirstBackCamera();
        mIsTablet = isTabletDevice(context);
        mDisableTorch = disableTorch;
        mDisableContinuous = disableContinuous;
        mDisableMacro = disableMacro;
    }

    SbDeviceProfile(Context context) {
        this(context, false, false, false);
    }

    final boolean shouldUseTextureView() {
        return mUseTextureView;
    }

    /**
     * Subclasses override this to supply a different strategy; each call returns a new instance.
     */
    public SbResolutionStrategy createDefaultResolutionStrategy() {
        return new SbLegacyResolutionStrategy();
    }

    private boolean isCyanogenMod() {
        return System.getProperty("os.version").contains("cyanogenmod")
                || Build.HOST.contains("cyanogenmod");
    }

    public boolean supportsFocusOnAreaDuringContinuous() {
        return mSupportsFocusOnAreaDuringContinuous;
    }

    public abstract void setupCameraParameters(boolean cameraIsFront,
            Camera.Parameters parameters);

    /**
     * Selection order matters: an S5 model string wins even on a Glass device, and only models
     * matching neither fall through to the standard profile with per-model flags. Example:
     * modelName "LG-P880" yields a standard profile with only macro disabled, and on a device
     * whose Build.BRAND is kyocera in any letter case, macro is disabled whatever the model.
     */
    public static SbDeviceProfile create(Context context, String modelName) {
        SbDeviceProfile profile;

        if (isGalaxyS5(modelName)) {
            profile = new SbGalaxySxProfile(context);
        } else if (isGlass(modelName)) {
            profile = new SbGlassProfile(context);
        } else {
            boolean disableTorch = false, disableContinuous = false, disableMacro = false;

            if (modelName.equals("GT-P1000") || modelName.equals("HTC One X")) {
                disableTorch = true;
            }
            // Continuous focus is disabled for "HTC One X" only. So "HTC One X" ends up with torch,
            // continuous and macro disabled, and "GT-P1000" with torch disabled.
            if (modelName.equals("HTC One X")) {
                disableContinuous = true;
            }
            if (modelName.equals("M100") || modelName.equals("HTC One X")
                    || Build.BRAND.equalsIgnoreCase("kyocera")
                    || modelName.equals("LG-P880")) {
                disableMacro = true;
            }

            profile = new SbStandardProfile(context, disableTorch,
                    disableContinuous, disableMacro);
        }

        return profile;
    }

    /**
     * Exact, case-insensitive comparison against a fixed list, so model strings with extra
     * suffixes do not match.
     */
    public static boolean isGalaxyS4(String modelName) {
        return modelName.equalsIgnoreCase("GT-I9500")
                || modelName.equalsIgnoreCase("GT-I9502")
                || modelName.equalsIgnoreCase("GT-I9505")
                || modelName.equalsIgnoreCase("SC-04E")
                || modelName.equalsIgnoreCase("SCH-I545")
                || modelName.equalsIgnoreCase("SCH-I959")
                || modelName.equalsIgnoreCase("SCH-R970")
                || modelName.equalsIgnoreCase("SGH-I337")
                || modelName.equalsIgnoreCase("SGH-M919")
                || modelName.equalsIgnoreCase("SHV-E300K")
                || modelName.equalsIgnoreCase("SHV-E300S")
                || modelName.equalsIgnoreCase("SPH-L720");
    }

    /**
     * Case-sensitive prefix test, so model strings with extra trailing characters still match,
     * e.g. "SM-G900F".
     */
    public static boolean isGalaxyS5(String modelName) {
        return modelName.startsWith("SM-G900")
                || modelName.startsWith("GT-I9600");
    }

    public static boolean isGlass(String modelName) {
        return Build.MODEL.startsWith("Glass");
    }

    public boolean hasFrontCamera() {
        return (mFrontCamera >= 0);
    }

    public int getFrontCamera() {
        return mFrontCamera;
    }

    public int getBackCamera() {
        return mBackCamera;
    }

    public boolean hasBackCamera() {
        return (mBackCamera >= 0);
    }

    /**
     * Any value other than CAMERA_FACING_BACK, not only CAMERA_FACING_FRONT, is treated as a
     * request for the front camera.
     */
    public boolean hasCamera(int facingPreference) {
        return (facingPreference == Camera.CameraInfo.CAMERA_FACING_BACK) ? hasBackCamera()
                : hasFrontCamera();
    }

    /**
     * Returns the lowest camera index that reports front facing. An index whose info lookup throws
     * is logged and skipped, and the search goes on with the next one. Before Gingerbread the loop
     * is skipped and -1 is returned.
     */
    private static int getFirstFrontCamera() {
        int firstFrontFacingCameraId = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Search for the front facing camera.
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        return i;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return firstFrontFacingCameraId;
    }

    /**
     * Mirrors the front search for back-facing cameras, returning -1 when none is found or the
     * platform is older than Gingerbread.
     */
    private static int getFirstBackCamera() {
        int firstBackFacingCameraId = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Search for the back facing camera.
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        return i;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return firstBackFacingCameraId;
    }

    /**
     * Returns true only when the screen size class is exactly XLARGE and the density is one of the
     * listed buckets. For example, an xlarge screen at 320 dpi counts, one at 480 dpi does not,
     * and a large-class screen never does.
     */
    private static boolean isTabletDevice(Context activityContext) {
        // Verifies if the Generalized Size of the device is XLARGE to be
        // considered a Tablet.
        boolean xlarge = ((activityContext.getResources()
                .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        // If XLarge, checks if the Generalized Density is at least MDPI (160dpi)
        if (xlarge) {
            DisplayMetrics metrics = new DisplayMetrics();
            // When the screen is xlarge, the context must be an Activity, or this cast throws
            // ClassCastException.
            Activity activity = (Activity) activityContext;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_MEDIUM=160,
            // DENSITY_TV=213, DENSITY_XHIGH=320
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the mode used to light the torch. It returns OFF when torch is disabled for the
     * profile, or when the supported list is null or holds neither TORCH nor ON. Otherwise it
     * returns TORCH if offered, else ON. Example: a supported list of off, auto and on yields ON.
     */
    public String getFlashModeForTorch(Camera.Parameters parameters) {
        String turnOnTorch;
        if (mDisableTorch) {
            turnOnTorch = Camera.Parameters.FLASH_MODE_OFF;
        } else {
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null
                    && (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) || flashModes
                            .contains(Camera.Parameters.FLASH_MODE_ON))) {
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    turnOnTorch = Camera.Parameters.FLASH_MODE_TORCH;
                } else {
                    turnOnTorch = Camera.Parameters.FLASH_MODE_ON;
                }
            } else {
                turnOnTorch = Camera.Parameters.FLASH_MODE_OFF;
            }
        }
        return turnOnTorch;
    }

    /**
     * Returns the size in pixels of the default display, as reported by Display.getWidth and
     * getHeight, through the window service of the given context.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        return new Point(display.getWidth(), display.getHeight());
    }

    public boolean isTablet() {
        return mIsTablet;
    }

    public boolean isContinuousDisabled() {
        return mDisableContinuous;
    }

    public boolean isMacroDisabled() {
        return mDisableMacro;
    }

    /**
     * Case-sensitive and mixes prefix, suffix and exact matches. For example, "GT-N7000B" matches
     * by prefix and any string ending in "SGH-I717" matches by suffix, but "SC-05D" must match
     * exactly.
     */
    public static boolean isGalaxyNoteOne(String phoneModel) {
        return (phoneModel.startsWith("GT-N7000")
                || phoneModel.startsWith("GT-N7005")
                || phoneModel.startsWith("SHV-E160")
                || phoneModel.endsWith("SGH-I717")
                || phoneModel.equals("SC-05D")
                || phoneModel.endsWith("SGH-T879")
                || phoneModel.equals("GT-I9220")
                || phoneModel.equals("GT-I9228")
                || phoneModel.equals("SCH-I889"));
    }

}
