package com.belritra.base.camera;

import android.hardware.Camera.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Focus mode helpers: the modes a device profile allows, and the engine's capability bit mask.
 */
public class SbFocusUtils {

    /**
     * Distinct powers of two, so the bits can be or-ed together and tested separately in the mask.
     */
    private static final int FOCUS_AUTO = 1;
    private static final int FOCUS_MACRO = 2;
    private static final int FOCUS_CONTINUOUS = 4;

    /**
     * Returns a copy of the modes without those the profile disables; an empty list for null.
     */
    public static List<String> curateSupportedFocusModes(List<String> modes,
            SbDeviceProfile profile) {
        // A fresh list, so removing disabled modes never changes the caller's list. A null list
        // gives an empty list, not null.
        List<String> result = new ArrayList<String>();
        if (modes != null) {
            result.addAll(modes);
        }
        if (profile.isContinuousDisabled()) {
            result.remove(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            result.remove(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        if (profile.isMacroDisabled()) {
            result.remove(Parameters.FOCUS_MODE_MACRO);
        }
        return result;
    }

    /**
     * 1 for auto, 2 for macro and 4 for a continuous mode, or-ed together.
     */
    public static int getFocusingModeBitMask(List<String> modes) {
        int mask = 0;
        if (modes.contains(Parameters.FOCUS_MODE_AUTO)) {
            mask |= FOCUS_AUTO;
        }
        if (modes.contains(Parameters.FOCUS_MODE_MACRO)) {
            mask |= FOCUS_MACRO;
        }
        // Either continuous mode sets the same bit. For example, auto plus continuous picture
        // gives 1 | 4 = 5.
        if (modes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                || modes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mask |= FOCUS_CONTINUOUS;
        }
        return mask;
    }
}
