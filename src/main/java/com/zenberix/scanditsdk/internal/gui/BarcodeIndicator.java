/*
 * Draws a rounded, stroked rectangle outline onto a canvas, centred on a settable point and
 * rotated about it. Location and size setters recompute the cached rectangle at once. Colour,
 * rotation, corner radius and visibility are only read when draw runs.
 */
package com.zenberix.scanditsdk.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belritra.base.system.SbSystemUtils;

class BarcodeIndicator {

    private RectF mBorderRect;
    private Paint mBorderPaint;

    private int mBorderColor;

    private float mWidth;
    private float mHeight;

    /**
     * Centre of the outline in canvas coordinates; the rectangle extends half the width and height
     * on each side.
     */
    private int mX;
    private int mY;

    private int mCornerRadius;


    private float mRotation;

    private boolean mVisible;

    public BarcodeIndicator(Context context) {
        init(context);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    private void init(Context context) {
        mWidth = 0;
        mHeight = 0;
        mRotation = 0;
        mVisible = true;
        
        mBorderColor = Color.WHITE;
        mCornerRadius = 10;

        mBorderPaint = new Paint();
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(SbSystemUtils.pxFromDp(context, 2));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setFilterBitmap(true);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setFilterBitmap(true);

        mBorderRect = new RectF();

        // Width and height are still zero here, so the rectangle is empty until setSize is called.
        updateRect();
    }

    public void setStrokeWidth(int width) {
        mBorderPaint.setStrokeWidth(width);
    }


    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void setLocation(int x, int y) {
        mX = x;
        mY = y;

        updateRect();
    }

    private void updateRect() {
        // For location (100, 50) and size 40 by 20 this gives left 80, top 40, right 120, bottom
        // 60.
        mBorderRect.set(mX - mWidth / 2, mY - mHeight / 2, mX + mWidth / 2, mY + mHeight / 2);
    }

    public void setCornerRadius(int cornerRadius) {
        mCornerRadius = cornerRadius;
    }

    public final void draw(Canvas canvas) {
        if (mVisible) {
            // Rotating about the centre turns the outline in place rather than moving it.
            canvas.rotate(mRotation, mX, mY);

            // The colour is reapplied on every draw so that setBorderColor, which only stores the
            // value, takes effect.
            mBorderPaint.setColor(mBorderColor);

            canvas.drawRoundRect(mBorderRect, mCornerRadius, mCornerRadius, mBorderPaint);
        }
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    public void setSize(int x, int y) {
        mWidth = x;
        mHeight = y;

        updateRect();
    }
}
