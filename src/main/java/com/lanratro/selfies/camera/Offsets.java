/*
 * Computes and holds a four-sided rectangle in pixels that fits a parent's aspect ratio around a
 * child of a given size. Instances are mutable, but they compare and hash by the values of all
 * four fields.
 */
package com.lanratro.selfies.camera;

/**
 * Represents margin offsets measured in pixels
 */
public class Offsets {
    /**
     * fromCenteredChildInParent fills these as edge coordinates in the child's space, so right and
     * bottom are positions, not margin widths.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Offsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Compares the aspect ratios by cross-multiplying instead of dividing. When the child is
     * narrower than the parent, the rectangle keeps the child's full height and the parent's
     * ratio, centered horizontally: a 100 x 200 child in a 200 x 200 parent gives -50, 0, 150,
     * 200. Otherwise it keeps the child's full width and is centered vertically, and equal ratios
     * give 0, 0, childWidth, childHeight. Integer division truncates odd differences.
     */
    public static Offsets fromCenteredChildInParent(int childWidth, int childHeight, int parentWidth, int parentHeight) {
        int left, top, right, bottom;

        if( (childWidth * parentHeight) < (childHeight * parentWidth)) {
            int targetWidth = (parentWidth * childHeight)/parentHeight;

            // Determine the width of the left and right margins
            left = (childWidth - targetWidth)/2;
            top = 0;
            right = (childWidth + targetWidth)/2;
            bottom = childHeight;
        } else {
            int targetHeight = (parentHeight * childWidth)/parentWidth;

            left = 0;
            top = (childHeight - targetHeight)/2;
            right = childWidth;
            bottom = (childHeight + targetHeight)/2;
        }

        return new Offsets(left, top, right, bottom);
    }

    public String toString() {
        return left + " x " + top + " x " + right + " x " + bottom;
    }

    public boolean equals(Object obj) {
        boolean equals = false;
        if(obj instanceof Offsets) {
            Offsets offsets = (Offsets) obj;
            if(offsets.left == this.left &&
                    offsets.top == this.top &&
                    offsets.right == this.right &&
                    offsets.bottom == this.bottom) {
                equals = true;
            }

        }

        return equals;
    }

    /**
     * Uses the common multiply-by-31 scheme over all four fields, so offsets that are equal under
     * equals also hash equally.
     */
    public int hashCode() {
        int result = 31 + Integer.valueOf(left).hashCode();
        result = 31 * result + Integer.valueOf(top).hashCode();
        result = 31 * result + Integer.valueOf(right).hashCode();
        result = 31 * result + Integer.valueOf(bottom).hashCode();
        return result;
    }

}
