package com.belritra.base.geometry;

/**
 * A button's place and size: x and y are fractions of the screen, width and height are in dp.
 */
public class SbRectangle {

    /**
     * Position and size use different units, fractions of the screen versus dp, so they cannot be
     * combined without converting.
     */
    public float x;
    public float y;
    public int width;
    public int height;

    /**
     * @param x fraction of the screen's width.
     * @param y fraction of the screen's height.
     * @param width in dp.
     * @param height in dp.
     */
    public SbRectangle(float x, float y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
