// Stand-in for the support library's RenderScript Element: the cell format of an allocation. Only U8_4 (four
// unsigned bytes, one ARGB pixel) exists here.
package android.support.v8.renderscript;

/**
 * Format of one cell of an {@link Allocation}.
 */
public class Element {
    private static final Element U8_4 = new Element();

    private Element() {}

    /** Four 8-bit channels: one pixel. */
    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
