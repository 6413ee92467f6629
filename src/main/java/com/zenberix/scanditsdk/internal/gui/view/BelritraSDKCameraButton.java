/*
 * An image button for swapping cameras that starts hidden and showing its normal image. It sizes
 * and places itself in a RelativeLayout from fractional screen coordinates and shows its pressed
 * image while disabled.
 */
package com.zenberix.scanditsdk.internal.gui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belritra.base.geometry.SbRectangle;
import com.belritra.base.system.SbResourceUtils;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.base.view.SbRotatableImageButton;

@SuppressLint("ViewConstructor")
public class BelritraSDKCameraButton extends SbRotatableImageButton {

    public static final String STATE_NORMAL = "normal";
    public static final String STATE_PRESSED = "pressed";

    private static final SbRectangle DEFAULT_RECT = new SbRectangle(0.05f, 0.01f, 67, 33);

    /**
     * Stored for callers; nothing in this class reads it.
     */
    private int mVisibleIfAvailable = View.GONE;
    private boolean mIsLegacy = false;

    public BelritraSDKCameraButton(Context context, boolean isLegacy) {
        // Legacy mode hands the superclass a rotation of 270, otherwise 0.
        super(context, DEFAULT_RECT, isLegacy ? 270 : 0);
        mIsLegacy = isLegacy;
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setBackgroundColor(Color.TRANSPARENT);
        setResourceIdForState(STATE_NORMAL, SbResourceUtils.getResIdentifier(context, "camera_swap_icon", "raw"));
        setResourceIdForState(STATE_PRESSED, SbResourceUtils.getResIdentifier(context, "camera_swap_icon_pressed", "raw"));
        setVisibility(View.GONE);
        setState(STATE_NORMAL);
    }

    public void setVisibilityIfAvailable(int visibility) {
        mVisibleIfAvailable = visibility;
    }

    public int getVisibilityIfAvailable() {
        return mVisibleIfAvailable;
    }

    public void adjustPlacement(int screenWidth, int screenHeight, int offset) {
        // mRect.x and mRect.y scale the screen size, while its width and height are dp; with
        // DEFAULT_RECT values on a 1080 by 1920 screen, realX is 54 and realY is 19 plus offset.
        int realX = (int)(screenWidth * mRect.x);
        int realY = (int)(screenHeight * mRect.y) + offset;
        int height = SbSystemUtils.pxFromDp(getContext(), mRect.height);
        // Width keeps the rect's aspect ratio, about 2.03 times the pixel height for 67 by 33.
        int width = (int) (((float)mRect.width / mRect.height) * height);

        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(width, height);
        // Legacy layout swaps the roles: the vertical value becomes the left margin and the
        // horizontal one the top margin, against the parent's top-left corner.
        if (mIsLegacy) {
            rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rParams.leftMargin = realY;
            rParams.topMargin = realX;
        }
        else {
            rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rParams.topMargin = realY;
            rParams.rightMargin = realX;
        }
        this.setPadding(0, 0, 0, 0);
        this.setLayoutParams(rParams);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setState(enabled ? BelritraSDKCameraButton.STATE_NORMAL 
            : BelritraSDKCameraButton.STATE_PRESSED);
    }
}
