/*
 * Checks which profile SbDeviceProfile.create picks, and which flags it sets, from the model
 * argument, the brand and Build.MODEL. Then checks the helpers that read camera parameters through
 * a profile: focus-mode curation and its bit mask, the torch flash mode, and the preview size each
 * of the two resolution strategies chooses. Last comes SbSystemUtils.getDisplayRotation.
 * Parameters come from a briefly opened ShadowCamera and are edited as key, value pairs, so each
 * case sets only the keys it depends on.
 */
package com.zenberix.scanditsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.belritra.base.camera.SbDeviceProfile;
import com.belritra.base.camera.SbFocusUtils;
import com.belritra.base.camera.SbGalaxySxProfile;
import com.belritra.base.camera.SbGlassProfile;
import com.belritra.base.camera.SbStandardProfile;
import com.belritra.base.camera.resolution.SbHighDensityResolutionStrategy;
import com.belritra.base.camera.resolution.SbLegacyResolutionStrategy;
import com.belritra.base.system.SbSystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Device profiles, focus-mode curation, the torch mode, the preview size and the display rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProfileTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Opens the default camera only to get a Parameters object and releases it at once; a null
     * value removes the key, so a test can model a camera that reports no such list.
     */
    private static Camera.Parameters parameters(String... keysAndValues) {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] == null) {
                parameters.remove(keysAndValues[i]);
            } else {
                parameters.set(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return parameters;
    }

    /**
     * Torch, continuous focus and macro switched off, as the profile for the model has them.
     */
    private void assertFlags(String model, boolean noTorch, boolean noContinuous, boolean noMacro) {
        SbDeviceProfile profile = SbDeviceProfile.create(mContext, model);
        assertTrue(model, profile instanceof SbStandardProfile);
        String torch = profile.getFlashModeForTorch(parameters("flash-mode-values", "off,torch"));
        // The three flags are compared as one list so a failing model shows all of them at once; a
        // torch mode of "off" counts as no torch.
        assertEquals(model, Arrays.asList(noTorch, noContinuous, noMacro),
                Arrays.asList(torch.equals("off"), profile.isContinuousDisabled(), profile.isMacroDisabled()));
    }

    @Test
    public void createPicksTheProfileAndItsFlagsByModelName() {
        // Model matching is case-sensitive: "SM-G900F" gets the Galaxy profile, while "sm-g900f"
        // below gets the standard one with no flags set.
        assertTrue(SbDeviceProfile.create(mContext, "SM-G900F") instanceof SbGalaxySxProfile);
        assertTrue(SbDeviceProfile.create(mContext, "GT-I9600") instanceof SbGalaxySxProfile);
        assertFlags("sm-g900f", false, false, false);
        assertFlags("GT-P1000", true, false, false);
        assertFlags("HTC One X", true, true, true);
        assertFlags("LG-P880", false, false, true);
        // The brand alone switches macro off here, for a model with no flags of its own.
        ShadowBuild.setBrand("Kyocera");
        assertFlags("Pixel", false, false, true);

        // The Glass profile follows Build.MODEL, not the model argument, since "Pixel" is still
        // what is passed.
        ShadowBuild.setModel("Glass 1");
        SbDeviceProfile glass = SbDeviceProfile.create(mContext, "Pixel");
        assertTrue(glass instanceof SbGlassProfile);
        assertFalse(glass.supportsFocusOnAreaDuringContinuous());
        assertTrue(glass.createDefaultResolutionStrategy() instanceof SbHighDensityResolutionStrategy);
    }

    @Test
    public void focusModesAreCuratedPerProfile() {
        List<String> modes = Arrays.asList("auto", "macro", "continuous-picture", "continuous-video", "fixed");

        // One X keeps only auto and fixed, dropping macro and both continuous modes, and its mask
        // is 1; the untouched list sets 1 | 2 | 4.
        List<String> oneX = SbFocusUtils.curateSupportedFocusModes(modes, SbDeviceProfile.create(mContext, "HTC One X"));
        assertEquals(Arrays.asList("auto", "fixed"), oneX);
        assertEquals(1, SbFocusUtils.getFocusingModeBitMask(oneX));

        List<String> other = SbFocusUtils.curateSupportedFocusModes(modes, SbDeviceProfile.create(mContext, "Pixel"));
        assertEquals(modes, other);
        assertEquals(1 | 2 | 4, SbFocusUtils.getFocusingModeBitMask(other));

        // A null mode list gives an empty list rather than null, and mask 0.
        List<String> none = SbFocusUtils.curateSupportedFocusModes(null, SbDeviceProfile.create(mContext, "Pixel"));
        assertEquals(Collections.emptyList(), none);
        assertEquals(0, SbFocusUtils.getFocusingModeBitMask(none));
    }

    @Test
    public void torchModePrefersTorchOverOn() {
        SbDeviceProfile profile = SbDeviceProfile.create(mContext, "Pixel");
        // torch is preferred over on, on is taken when torch is missing, and anything else,
        // including a missing list, yields off.
        assertEquals("torch", profile.getFlashModeForTorch(parameters("flash-mode-values", "off,on,torch")));
        assertEquals("on", profile.getFlashModeForTorch(parameters("flash-mode-values", "off,on")));
        assertEquals("off", profile.getFlashModeForTorch(parameters("flash-mode-values", "off,red-eye")));
        assertEquals("off", profile.getFlashModeForTorch(parameters("flash-mode-values", null)));
    }

    @Test
    public void resolutionStrategiesPickTheClosestSupportedPreviewSize() {
        String[] sizes = { "preview-size-values", "320x240,640x480,1280x720,1920x1080" };
        Camera camera = Camera.open();
        camera.setParameters(parameters(sizes));
        // From the same list, the legacy strategy picks 640x480 and high density picks 1280x720.
        assertArrayEquals(new int[] { 640, 480 }, new SbLegacyResolutionStrategy().getResolution(mContext, camera));
        assertArrayEquals(new int[] { 1280, 720 }, new SbHighDensityResolutionStrategy().getResolution(mContext, camera));

        // With the size list removed, high density falls back to the current preview-size value.
        camera.setParameters(parameters("preview-size-values", null, "preview-size", "320x240"));
        assertArrayEquals(new int[] { 320, 240 }, new SbHighDensityResolutionStrategy().getResolution(mContext, camera));
    }

    @Test
    public void displayRotationTurnsTheLandscapeImageUpright() {
        int[][] cases = {
                // display rotation, portrait configuration (1) or landscape (0), expected angle
                { Surface.ROTATION_0, 1, 90 }, { Surface.ROTATION_90, 0, 0 }, { Surface.ROTATION_180, 1, 270 },
                { Surface.ROTATION_270, 0, 180 },
                // a naturally landscape device
                { Surface.ROTATION_0, 0, 0 }, { Surface.ROTATION_90, 1, 270 },
        };
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        for (int[] c : cases) {
            // The qualifier and the rotation together model the device's natural orientation:
            // rotation 0 in portrait means a portrait-natural device needing 90 degrees, while
            // rotation 0 in landscape means a landscape-natural one needing 0.
            RuntimeEnvironment.setQualifiers(c[1] == 1 ? "+port" : "+land");
            shadowOf(wm.getDefaultDisplay()).setRotation(c[0]);
            assertEquals(Arrays.toString(c), c[2], SbSystemUtils.getDisplayRotation(mContext));
        }
    }
}
