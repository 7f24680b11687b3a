// Stand-in for the support library's RenderScript context: the handle the stand-in Allocation and
// ScriptIntrinsicBlur (which compute in plain Java) are created with.
package android.support.v8.renderscript;

import android.content.Context;

/**
 * Context for allocations and scripts; it holds nothing but the app context.
 */
public class RenderScript {
    private final Context mContext;

    private RenderScript(Context context) {
        mContext = context;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(context);
    }
}
