package com.belritra.base.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageButton;

import com.belritra.base.geometry.SbRectangle;

import java.util.HashMap;

/**
 * An image button with named states, each with its own image, shown turned by a fixed rotation.
 * Subclasses place it from mRect.
 */
@SuppressLint("ViewConstructor")
public class SbRotatableImageButton extends ImageButton {

    protected SbRectangle mRect;
    private final int mRotation;
    /**
     * Keyed by state name. Setting a state's image again replaces the earlier one.
     */
    private final HashMap<String, SbImageButtonState> mStates = new HashMap<String, SbImageButtonState>();
    /**
     * Null until setState is first called.
     */
    private String mState = null;

    /**
     * @param rect where the button is placed.
     * @param rotationDegrees how far the images are turned.
     */
    public SbRotatableImageButton(Context context, SbRectangle rect, int rotationDegrees) {
        super(context);
        mRect = rect;
        mRotation = rotationDegrees;
    }

    /**
     * Takes effect at the next placement.
     */
    public void setRect(SbRectangle rect) {
        mRect = rect;
    }

    /**
     * Gives the state a raw resource as its image.
     */
    public void setResourceIdForState(String state, int resId) {
        mStates.put(state, new SbImageButtonState(resId));
    }

    /**
     * Replaces the state's image; shown at once if it is the current state.
     */
    public void setBitmapForState(String state, Bitmap bitmap) {
        mStates.put(state, new SbImageButtonState(bitmap));
        // Only the current state is shown again, so the new image appears without changing which
        // state is displayed. A null mState never matches.
        if (state.equals(mState)) {
            setState(state);
        }
    }

    /**
     * Shows the image of the given state, turned by the button's rotation.
     */
    public void setState(String state) {
        mState = state;
        SbImageButtonState imageState = mStates.get(state);
        // An unknown state, or one without an image, clears the button's image.
        Bitmap bitmap = (imageState != null) ? imageState.getBitmap(getContext()) : null;

        // A new turned bitmap is built on every call, and the cached state image stays untouched.
        // With rotation 0 the cached bitmap is shown as it is.
        if (bitmap != null && mRotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(mRotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        setImageBitmap(bitmap);
    }
}
