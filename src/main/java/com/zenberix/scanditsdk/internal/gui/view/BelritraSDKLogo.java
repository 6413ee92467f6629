/*
 * Draws a logo bitmap on a canvas at the bottom-right corner of a ViewFinder, moved by a portrait
 * or landscape offset and enlarged on tablets. In legacy mode the anchor's y is measured up from
 * the screen bottom, and the bitmap is drawn rotated 270 degrees about its destination corner.
 * Nothing is drawn when the bitmap state yields null.
 */
package com.zenberix.scanditsdk.internal.gui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.zenberix.scanditsdk.internal.gui.ViewFinder;
import com.belritra.base.system.SbResourceUtils;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.base.view.SbImageButtonState;

public class BelritraSDKLogo {
    private boolean mIsLegacy = false;
    private boolean mIsTablet = false;

    private Point mOffsetPortrait = new Point();
    private Point mOffsetLandscape = new Point();

    private final SbImageButtonState mLogoState;

    public BelritraSDKLogo(Context context, boolean isLegacy, boolean isTablet) {
        mIsLegacy = isLegacy;
        mIsTablet = isTablet;
        mLogoState = new SbImageButtonState(SbResourceUtils.getResIdentifier(context, "poweredby2x", "raw"));
    }

    public void draw(Context context, Canvas canvas, ViewFinder viewfinder, int screenHeight) {
        Point viewfinderLocation = viewfinder.getLocation();
        Point viewfinderSize = viewfinder.getSize(); 
        int x, y;
        if (mIsLegacy) {
            x = viewfinderLocation.x + viewfinderSize.x / 2 + mOffsetPortrait.x;
            // Turns the viewfinder's bottom edge into a distance from the screen bottom, then
            // subtracts the portrait offset.
            y = screenHeight - (viewfinderLocation.y + viewfinderSize.y / 2) - mOffsetPortrait.y;
        }
        else {
            x = viewfinderLocation.x + viewfinderSize.x / 2;
            y = viewfinderLocation.y + viewfinderSize.y / 2; 
            // Rotations 90 and 270 use the portrait offset; any other rotation uses the landscape
            // offset.
            if (SbSystemUtils.getDisplayRotation(context) == 90 || 
                SbSystemUtils.getDisplayRotation(context) == 270) {
                x += mOffsetPortrait.x;
                y += mOffsetPortrait.y;
            }
            else {
                x += mOffsetLandscape.x;
                y += mOffsetLandscape.y;
            }
        }

        int glyphSize = SbSystemUtils.pxFromDp(context, 38);
        if (mIsTablet) {
            // The compound assignment truncates the scaled value back to int, e.g. 75 px becomes
            // 112.
            glyphSize *= 1.5;
        }

        if (mIsLegacy)
        {
            y -= SbSystemUtils.pxFromDp(context, 5);
        }
        else
        {
            x += SbSystemUtils.pxFromDp(context, 5);
        }

        // The logo is drawn three times as wide as it is high.
        int logoWidth = 3 * glyphSize;
        int logoHeight = glyphSize;
        Bitmap logoBitmap = mLogoState.getBitmap(context);
        if (logoBitmap != null) {
            if (mIsLegacy) {
                // After the 270-degree turn about the rect corner, the width runs upward and the
                // height rightward, so starting logoWidth lower makes the logo fill x to x plus
                // logoHeight and y to y plus logoWidth.
                drawBitmap(context, logoBitmap, x, y + logoWidth, logoWidth, logoHeight, false, canvas);
            }
            else {
                // Subtracting logoWidth makes the logo end at x, 5 dp to the right of the offset
                // corner.
                drawBitmap(context, logoBitmap, x - logoWidth, y, logoWidth, logoHeight, false, canvas);                            
            }
        }
    }

    
    public void setOffsetPortrait(Point offsetPortrait) {
        mOffsetPortrait = offsetPortrait;
    }

    public void setOffsetLandscape(Point offsetLandscape) {
        mOffsetLandscape = offsetLandscape;        
    }

    private void drawBitmap(Context context, Bitmap bitmap, int x, int y, int width, int height, boolean filterBitmap, Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(filterBitmap);

        if (mIsLegacy) {
            canvas.save();
            // The canvas is rotated about the rect's top-left corner, and restore undoes it so
            // later drawing on the same canvas is unaffected.
            canvas.rotate(270, x, y);
        }

        Rect destRect = new Rect(x, y, x + width, y + height);
        canvas.drawBitmap(bitmap, null, destRect, paint);

        if (mIsLegacy) {
            canvas.restore();
        }
    }
}
