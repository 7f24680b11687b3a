// Stand-in for the floating action button library's view: a round button filled with its colour (darker while
// pressed), its drawable centred on it and a drop shadow, configured by the FloatingActionButton attrs (drawable,
// color, shadowRadius, shadowDx, shadowDy, shadowColor) or setColor/setDrawable. Clicks use View's own listener.
package com.ixlevex.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A round action button.
 */
public class FloatingActionButton extends View {
    private static final int SIZE_DP = 56;
    private static final float PRESSED_DARKEN = 0.75f;

    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor;
    private Drawable mDrawable;
    private float mShadowRadius;
    private float mShadowDx;
    private float mShadowDy;
    private int mShadowColor;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton, defStyle, 0);
        mDrawable = a.getDrawable(R.styleable.FloatingActionButton_drawable);
        mColor = a.getColor(R.styleable.FloatingActionButton_color, Color.WHITE);
        mShadowRadius = readSize(a, R.styleable.FloatingActionButton_shadowRadius, 4 * density);
        mShadowDx = readSize(a, R.styleable.FloatingActionButton_shadowDx, 0);
        mShadowDy = readSize(a, R.styleable.FloatingActionButton_shadowDy, 2 * density);
        mShadowColor = a.getColor(R.styleable.FloatingActionButton_shadowColor, 0x66000000);
        a.recycle();
        setClickable(true);
        // The shadow layer of a drawn circle only renders in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws in the pressed (or normal) colour.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) Math.ceil(SIZE_DP * getResources().getDisplayMetrics().density + 2 * shadowExtent());
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - shadowExtent();
        if (radius <= 0) {
            return;
        }
        mButtonPaint.setColor(isPressed() ? darken(mColor) : mColor);
        if (mShadowRadius > 0) {
            mButtonPaint.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
        } else {
            mButtonPaint.clearShadowLayer();
        }
        canvas.drawCircle(cx, cy, radius, mButtonPaint);

        if (mDrawable != null) {
            int width = mDrawable.getIntrinsicWidth();
            int height = mDrawable.getIntrinsicHeight();
            if (width <= 0 || height <= 0) {
                width = height = (int) radius;
            }
            int left = (int) (cx - width / 2f);
            int top = (int) (cy - height / 2f);
            mDrawable.setBounds(left, top, left + width, top + height);
            mDrawable.draw(canvas);
        }
    }

    private float shadowExtent() {
        return mShadowRadius + Math.max(Math.abs(mShadowDx), Math.abs(mShadowDy));
    }

    private static int darken(int color) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * PRESSED_DARKEN),
                (int) (Color.green(color) * PRESSED_DARKEN), (int) (Color.blue(color) * PRESSED_DARKEN));
    }

    /** Reads an attr given either as a dimension or as a plain float. */
    private static float readSize(TypedArray a, int index, float defaultValue) {
        TypedValue value = a.peekValue(index);
        if (value == null) {
            return defaultValue;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return a.getDimension(index, defaultValue);
        }
        return a.getFloat(index, defaultValue);
    }
}
