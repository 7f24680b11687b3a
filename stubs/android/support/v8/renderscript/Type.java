// Stand-in for the support library's RenderScript Type: the size (x by y cells) and element of an allocation.
package android.support.v8.renderscript;

/**
 * Shape of an {@link Allocation}.
 */
public class Type {
    final Element mElement;
    final int mX;
    final int mY;

    Type(Element element, int x, int y) {
        mElement = element;
        mX = x;
        mY = y;
    }
}
