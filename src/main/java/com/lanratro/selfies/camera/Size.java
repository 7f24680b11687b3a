package com.lanratro.selfies.camera;

import android.hardware.Camera;

/**
 * Mutable: rotate and scaleByRatio change the instance in place. Callers copy it first when the
 * original must stay, as onLayout does.
 */
public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Expects "wxh" such as "640x480". Non-numeric parts throw NumberFormatException from
     * parseInt.
     */
    public Size(String size) {
        int splitIndex = size.indexOf("x");
        if (splitIndex == -1) {
            throw new IllegalArgumentException("Invalid format for size string; should be 'wxh' (e.g. 10x10)");
        }

        this.width = Integer.parseInt(size.substring(0, splitIndex));
        this.height = Integer.parseInt(size.substring(splitIndex+1));
    }

    public Size(Camera.Size size) {
        this.width = size.width;
        this.height = size.height;
    }

    public Size(Size size) {
        this(size.width, size.height);
    }

    /**
     * This is used to rotate the size - e.g. a preview size of 1920x1080 would be
     * transposed to 1080x1920 if the device is held vertically.
     */
    public void rotate(int rotation) {
        // 0, 180 and any other value leave the size unchanged.
        if (rotation == 90 || rotation == 270) {
            int w = height;
            int h = width;
            this.width = w;
            this.height = h;
        }
    }

    /*
     * scales the size of this Size so that it matches the aspect ratio of another
     * size - e.g. preview size of 1920x1080 with compareSize of 1080x1080 will
     * become 1080x1080 since compareSize is a 1:1 ratio image and the width is smaller
     * so match the height of the preview size and scale down the width.
     */
    public void scaleByRatio(Size compareSize) {
        double ratio = compareSize.getAspectRatio();
        if (compareSize.width < compareSize.height) {
            // Portrait example: a compareSize of 480x640 (0.75) turns 1080x1920 into 1080x1440.
            height = (int) (width / ratio);
        } else {
            width = (int) (height * ratio);
        }
    }

    public double getAspectRatio() {
        // This is double division, so a zero height yields infinity or NaN instead of throwing.
        return (double) width / height;
    }

    public boolean sameAs(Camera.Size size) {
        return width == size.width && height == size.height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

}
