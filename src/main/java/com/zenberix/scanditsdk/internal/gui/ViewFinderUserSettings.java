/*
 * Stores viewfinder layout and colour settings: portrait and landscape sizes, a centre, and normal
 * and recognised colours, with getters that choose among them by display rotation, legacy mode or
 * decode state.
 */
package com.zenberix.scanditsdk.internal.gui;

import android.graphics.Color;
import android.graphics.PointF;

public class ViewFinderUserSettings {
    private PointF          mViewFinderSize;
    private PointF          mViewFinderLandscapeSize;
    private PointF          mViewFinderCenter;
    private int             mViewFinderColor;
    private int             mViewFinderRecognizedColor;

    public ViewFinderUserSettings() {
        mViewFinderSize = new PointF(0.7F, 0.3F);
        mViewFinderLandscapeSize = new PointF(0.5F, 0.4F);
        mViewFinderCenter = new PointF(0.5F, 0.5F);
        mViewFinderColor = Color.rgb(255, 255, 255);
        mViewFinderRecognizedColor = Color.rgb(57, 192, 204);
    }

    public PointF getViewFinderSize(int displayRotation, boolean isLegacy) {
        if (isLegacy) {
            // Legacy mode returns a new point with the portrait size's components swapped, so the
            // default (0.7, 0.3) becomes (0.3, 0.7).
            return new PointF(mViewFinderSize.y, mViewFinderSize.x);
        } else {
            // Rotations 90 and 270 select the portrait size and all others the landscape size; the
            // stored object itself is returned, so changing it changes the setting.
            return (displayRotation == 90 || displayRotation == 270) ? mViewFinderSize : mViewFinderLandscapeSize;
        }
    }
    
    public void setViewFinderSize(PointF viewFinderSize, PointF viewFinderLandscapeSize) {
        mViewFinderSize = viewFinderSize;
        mViewFinderLandscapeSize = viewFinderLandscapeSize;
    }

    public PointF getViewFinderCenter() {
        return mViewFinderCenter;
    }

    public void setViewFinderCenter(PointF viewFinderCenter) {
        mViewFinderCenter = viewFinderCenter;
    }

    public int getViewFinderColor(boolean decoded) {
        return decoded ? mViewFinderRecognizedColor : mViewFinderColor;
    }

    public void setViewFinderColor(float r, float g, float b) {
        // Each float component is scaled by 255 and truncated, so 0.5 becomes 127 and 1.0 becomes
        // 255.
        mViewFinderColor = Color.rgb(
            (int)(r * 255.f), 
            (int)(g * 255.f), 
            (int)(b * 255.f));
    }

    public void setViewFinderDecodedColor(float r, float g, float b) {
        mViewFinderRecognizedColor = Color.rgb(
            (int)(r * 255.f), 
            (int)(g * 255.f), 
            (int)(b * 255.f));
    }
}
