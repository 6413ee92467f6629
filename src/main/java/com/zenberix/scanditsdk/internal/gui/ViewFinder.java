/*
 * Holds the position, size, colour, corner radius and visibility of a rounded rectangular border
 * and strokes it onto a canvas. setLocation and setSize rebuild the cached border rectangle at
 * once, while colour and corner radius are only read when draw runs, so they can be set in any
 * order before the next draw.
 */
package com.zenberix.scanditsdk.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;

import com.belritra.base.system.SbSystemUtils;

public class ViewFinder
{
    private Paint mBorderPaint;
    /**
     * Cached bounds centred on (mX, mY), kept in step by updateRect after each location or size
     * change.
     */
    private RectF mBorderRect;
    private int mBorderColor;
    
    private int          mWidth;
    private int          mHeight;
    private int          mX;
    private int          mY;
    private boolean      mVisible;
    
    private int mCornerRadius;

    public ViewFinder(Context context) {
        init(context);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
    
    private void init(Context context) {
        mWidth = 0;
        mHeight = 0;
        mVisible = true;
        mBorderColor = Color.WHITE;
        mCornerRadius = 10;

        mBorderPaint = new Paint();
        mBorderPaint.setColor(mBorderColor);
        // The first stroke width is 2 dp converted to pixels, whereas setStrokeWidth passes its
        // value to the paint unconverted, as pixels.
        mBorderPaint.setStrokeWidth(SbSystemUtils.pxFromDp(context, 2));
        mBorderPaint.setStyle(Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setFilterBitmap(true);
        
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setFilterBitmap(true);
        mBorderRect = new RectF();
        updateRect();
    }

    public void setStrokeWidth(int strokeWidth) {
        mBorderPaint.setStrokeWidth(strokeWidth);
    }

    public Point getLocation() {
        Point point = new Point();
        point.x = mX;
        point.y = mY;
        return point;
    }
    
    public void setLocation(int x, int y) {
        mX = x;
        mY = y;
        updateRect();
    }

    private void updateRect() {
        // Integer halving drops odd pixels: width 101 at mX 200 gives left 150 and right 250, a
        // 100-pixel span.
        mBorderRect.set(mX - mWidth / 2, mY - mHeight / 2, mX + mWidth / 2, mY + mHeight / 2);
    }

    public void setCornerRadius(int cornerRadius) {
        mCornerRadius = cornerRadius;
    }

    public final void draw(Canvas canvas) {
        // Draw the rounded border only if it's visible.
        if (mVisible) {
            // The colour is reapplied on every visible draw, so a setBorderColor call takes effect
            // here.
            mBorderPaint.setColor(mBorderColor);
            canvas.drawRoundRect(mBorderRect, mCornerRadius, mCornerRadius, mBorderPaint);
        }
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    public Point getSize() {
        return new Point(mWidth, mHeight);
    }
    
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        updateRect();
    }
}
