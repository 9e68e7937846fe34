// Stand-in for the MoEngage SDK's InAppSize: a width and height in pixels.
package com.moengage.inapp.model;

public class InAppSize {

    public final int width;
    public final int height;

    public InAppSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
