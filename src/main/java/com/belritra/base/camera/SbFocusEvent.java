package com.belritra.base.camera;

import android.graphics.Rect;
import android.hardware.Camera;

/**
 * A focus request for SbCamera.handleAutoFocusEvent: where to focus (in the camera's -1000..1000
 * area space), which range to prefer, what triggers it and which focus mode to use.
 */
public class SbFocusEvent {

    /**
     * Which focus range to prefer. The field defaults to NONE, which asks for no preference.
     */
    public enum RangeRestriction {
        NEAR,
        FAR,
        NONE
    }

    /**
     * What drives the focus. The field defaults to NONE, and the focus mode defaults to auto.
     */
    public enum Trigger {
        NONE,
        ON_AREA,
        CONTINUOUS
    }

    /** Where to focus, in the camera's -1000..1000 area space. */
    public Rect area = null;
    /** The range to prefer. */
    public RangeRestriction rangeRestriction = RangeRestriction.NONE;
    /** What the focus does. */
    public Trigger trigger = Trigger.NONE;
    /** A Camera.Parameters focus mode. */
    public String mode = Camera.Parameters.FOCUS_MODE_AUTO;
}
