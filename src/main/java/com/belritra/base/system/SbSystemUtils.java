package com.belritra.base.system;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Display helpers.
 */
public class SbSystemUtils {

    /**
     * Returns the angle in degrees (0, 90, 180 or 270) by which the camera's landscape image turns
     * to stand upright on the display: 90 for a phone held in its natural portrait orientation.
     */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        // ROTATION_0, and any other value, falls to the default and stays 0 degrees.
        switch (wm.getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        default:
            break;
        }

        boolean portrait = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        // A device is naturally portrait when it stands portrait unturned or turned upside down.
        boolean naturalPortrait = (degrees % 180 == 0) == portrait;

        // A natural portrait phone at ROTATION_0 gives (90 - 0 + 360) % 360 = 90, and at
        // ROTATION_90 gives 0. A natural landscape tablet at ROTATION_0 gives 0, and at
        // ROTATION_90 gives 270.
        return naturalPortrait ? (90 - degrees + 360) % 360 : (360 - degrees) % 360;
    }

    /**
     * Converts dp to pixels with the display density, rounded.
     */
    public static int pxFromDp(Context context, float dp) {
        // Rounded to the nearest whole pixel. For example, 48 dp at density 1.5 gives 72 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
