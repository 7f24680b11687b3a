// Stand-in for the support library's ScriptIntrinsicBlur: a Gaussian blur of the given radius (0 < r <= 25)
// computed in Java, in two passes (rows, then columns) over premultiplied ARGB pixels, edges clamped.
package android.support.v8.renderscript;

/**
 * Blurs the input allocation into an output allocation of the same shape.
 */
public class ScriptIntrinsicBlur {
    private static final float MAX_RADIUS = 25f;

    private float mRadius = 5f;
    private Allocation mInput;

    private ScriptIntrinsicBlur() {}

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        if (element != Element.U8_4(rs)) {
            // Real RenderScript throws RSIllegalArgumentException here and also accepts U8
            // elements; this stub throws a plain IllegalArgumentException and accepts only its
            // single U8_4 instance, compared by identity.
            throw new IllegalArgumentException("Unsupported element");
        }
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > MAX_RADIUS) {
            // The real class throws RSIllegalArgumentException, a RuntimeException that is not an
            // IllegalArgumentException, so a catch written for one exception type does not match
            // the other.
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25): " + radius);
        }
        mRadius = radius;
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    /** Writes the blurred input into {@code output}. */
    public void forEach(Allocation output) {
        if (mInput == null) {
            throw new IllegalStateException("No input set");
        }
        int width = mInput.mType.mX;
        int height = mInput.mType.mY;
        if (output.mType.mX != width || output.mType.mY != height) {
            throw new IllegalArgumentException("Output shape does not match the input");
        }
        float[] kernel = kernel(mRadius);
        int count = width * height;
        // Four premultiplied channels per pixel: a, r, g, b.
        float[] source = new float[count * 4];
        for (int i = 0; i < count; i++) {
            int pixel = mInput.mPixels[i];
            float alpha = (pixel >>> 24) / 255f;
            source[i * 4] = pixel >>> 24;
            source[i * 4 + 1] = ((pixel >> 16) & 0xff) * alpha;
            source[i * 4 + 2] = ((pixel >> 8) & 0xff) * alpha;
            source[i * 4 + 3] = (pixel & 0xff) * alpha;
        }
        float[] rows = new float[count * 4];
        blurPass(source, rows, width, height, kernel, true);
        float[] result = source;
        blurPass(rows, result, width, height, kernel, false);
        for (int i = 0; i < count; i++) {
            float a = result[i * 4];
            int alpha = clamp(a);
            int red = 0;
            int green = 0;
            int blue = 0;
            if (alpha > 0) {
                float scale = 255f / a;
                red = clamp(result[i * 4 + 1] * scale);
                green = clamp(result[i * 4 + 2] * scale);
                blue = clamp(result[i * 4 + 3] * scale);
            }
            output.mPixels[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
        }
    }

    /** Normalized Gaussian weights for offsets 0..ceil(radius). */
    private static float[] kernel(float radius) {
        int size = (int) Math.ceil(radius);
        float sigma = radius / 2.5f;
        float[] weights = new float[size + 1];
        float sum = 0;
        for (int i = 0; i <= size; i++) {
            weights[i] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += i == 0 ? weights[i] : 2 * weights[i];
        }
        for (int i = 0; i <= size; i++) {
            weights[i] /= sum;
        }
        return weights;
    }

    /** One direction of the separable blur; indices past an edge take the edge pixel. */
    private static void blurPass(float[] in, float[] out, int width, int height, float[] kernel,
            boolean horizontal) {
        int size = kernel.length - 1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0;
                float r = 0;
                float g = 0;
                float b = 0;
                for (int k = -size; k <= size; k++) {
                    int sx = horizontal ? Math.min(width - 1, Math.max(0, x + k)) : x;
                    int sy = horizontal ? y : Math.min(height - 1, Math.max(0, y + k));
                    int index = (sy * width + sx) * 4;
                    float weight = kernel[k < 0 ? -k : k];
                    a += in[index] * weight;
                    r += in[index + 1] * weight;
                    g += in[index + 2] * weight;
                    b += in[index + 3] * weight;
                }
                int target = (y * width + x) * 4;
                out[target] = a;
                out[target + 1] = r;
                out[target + 2] = g;
                out[target + 3] = b;
            }
        }
    }

    private static int clamp(float value) {
        int rounded = Math.round(value);
        return rounded < 0 ? 0 : (rounded > 255 ? 255 : rounded);
    }
}
