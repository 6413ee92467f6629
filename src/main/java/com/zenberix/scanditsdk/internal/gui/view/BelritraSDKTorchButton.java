/*
 * An image button for the torch with four images: off and on, plus a pressed variant of each.
 * switchOn and switchOff record the flag and show the matching image, updateEnabled maps a camera
 * TorchState onto the enabled flag and an image, and adjustPlacement sizes and positions the
 * button in a RelativeLayout from fractional screen coordinates. It starts hidden and switched
 * off.
 */
package com.zenberix.scanditsdk.internal.gui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belritra.base.camera.SbCamera.TorchState;
import com.belritra.base.geometry.SbRectangle;
import com.belritra.base.system.SbResourceUtils;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.base.view.SbRotatableImageButton;

@SuppressLint("ViewConstructor")
public class BelritraSDKTorchButton extends SbRotatableImageButton {

    public final static String STATE_OFF_PRESSED = "off_pressed";
    public final static String STATE_OFF = "off";
    public final static String STATE_ON_PRESSED = "on_pressed";
    public final static String STATE_ON = "on";

    private static final SbRectangle DEFAULT_RECT = new SbRectangle(0.05f, 0.01f, 67, 33);    
    
    private boolean mVisibleIfTorchAvailable = true;
    /**
     * Written by switchOn and switchOff; nothing in this class reads it.
     */
    private boolean mSwitchedOn = false;
    private boolean mIsLegacy = false;
    
    public BelritraSDKTorchButton(Context context, boolean isLegacy) {
        // Legacy mode hands the superclass a rotation of 270, otherwise 0.
        super(context, DEFAULT_RECT, isLegacy ? 270 : 0);
        mIsLegacy = isLegacy;
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setBackgroundColor(Color.TRANSPARENT);
        setResourceIdForState(STATE_OFF, SbResourceUtils.getResIdentifier(context, "flashlight_turn_on_icon", "raw"));
        setResourceIdForState(STATE_OFF_PRESSED, SbResourceUtils.getResIdentifier(context, "flashlight_turn_on_icon_pressed", "raw"));
        setResourceIdForState(STATE_ON, SbResourceUtils.getResIdentifier(context, "flashlight_turn_off_icon", "raw"));
        setResourceIdForState(STATE_ON_PRESSED, SbResourceUtils.getResIdentifier(context, "flashlight_turn_off_icon_pressed", "raw"));
        setVisibility(View.GONE);
        // Shows the off image and clears mSwitchedOn, so a new button begins off.
        switchOff();
    }

    public void switchOn() {
        mSwitchedOn = true;
        setState(STATE_ON);
    }
    
    public void switchOff() {
        mSwitchedOn = false;
        setState(STATE_OFF);
    }
    
    public void setVisibleIfTorchAvailable(boolean visible) {
        mVisibleIfTorchAvailable = visible;
    }

    public boolean isVisibleIfTorchAvailable() {
        return mVisibleIfTorchAvailable;
    }
    
    public void adjustPlacement(int screenWidth, int screenHeight, int offset) {
        // Fractions of the screen size become pixel margins; with DEFAULT_RECT values, 0.05 of a
        // 1080-pixel width is 54 and 0.01 of 1920 is 19, plus offset.
        int realX = (int)(screenWidth * mRect.x);
        int realY = (int)(screenHeight * mRect.y) + offset;
        int height = SbSystemUtils.pxFromDp(getContext(), mRect.height);
        int width = (int) (((float)mRect.width / mRect.height) * height);

        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(width, height);
        // Legacy mode anchors the button bottom-left, with the vertical value as the left margin
        // and the horizontal one as the bottom margin; otherwise it sits top-left.
        if (mIsLegacy) {
            rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rParams.leftMargin = realY;
            rParams.bottomMargin = realX;
        }
        else {
            rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rParams.topMargin = realY;
            rParams.leftMargin = realX;
        }
        this.setPadding(0, 0, 0, 0);
        this.setLayoutParams(rParams);
    }

    public void updateEnabled(TorchState state) {
        // Only OFF and ON enable the button; any other state disables it.
        boolean enable = (state == TorchState.OFF || state == TorchState.ON);
        // Nothing changes unless the enabled flag flips, so going from ON to OFF while already
        // enabled leaves the image as it was.
        if (isEnabled() != enable) {
            setEnabled(enable);
            if (state == TorchState.ON) {
                setState(BelritraSDKTorchButton.STATE_ON);
            }
            else if (state == TorchState.OFF) {
                setState(BelritraSDKTorchButton.STATE_OFF);                            
            }
            else if (state == TorchState.SWITCHING_OFF) {
                // While switching off, the on image's pressed variant shows; every other disabling
                // state falls through to the off pressed image.
                setState(BelritraSDKTorchButton.STATE_ON_PRESSED);                            
            }
            else {
                setState(BelritraSDKTorchButton.STATE_OFF_PRESSED);                            
            }
        }
    }
}
