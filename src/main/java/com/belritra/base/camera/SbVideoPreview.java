/*
 * SurfaceView for camera preview whose holder is marked as using push buffers.
 */
package com.belritra.base.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SbVideoPreview extends SurfaceView {

    public SbVideoPreview(Context context) {
        super(context);

        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
}
