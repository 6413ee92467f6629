package com.belritra.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The image of one button state: a raw resource, decoded on first use, or a given bitmap.
 */
public class SbImageButtonState {

    private final int mResourceId;
    /**
     * Kept after the first decode, so later calls reuse the same bitmap.
     */
    private Bitmap mBitmap = null;

    /**
     * @param resourceId a raw resource, or 0 for none.
     */
    public SbImageButtonState(int resourceId) {
        mResourceId = resourceId;
    }

    /**
     * @param bitmap the image itself.
     */
    public SbImageButtonState(Bitmap bitmap) {
        // 0 marks "no resource", so getBitmap never decodes anything for this state.
        mResourceId = 0;
        mBitmap = bitmap;
    }

    /**
     * Returns the state's image, or null when it has neither a bitmap nor a resource.
     */
    public Bitmap getBitmap(Context context) {
        // A resource that fails to decode leaves mBitmap null, so the decode is tried again on
        // each call.
        if (mBitmap == null && mResourceId != 0) {
            mBitmap = BitmapFactory.decodeResource(context.getResources(), mResourceId);
        }
        return mBitmap;
    }
}
