/*
 * Lets ImageView measure as usual, then sets both measured sides to one of the two results, so the
 * parent's constraints only supply the candidates; which one is chosen is read once from the
 * layout attributes in the constructor.
 */
package com.lanratro.selfies.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanratro.selfies.R;

/**
 * An ImageView that is always square. Attribute preferredDimension picks the measured side both
 * sides take: width (the default), height, the bigger or the smaller one.
 */
public class SquareImageView extends ImageView {
    private static final int DIMENSION_WIDTH = 0;
    private static final int DIMENSION_HEIGHT = 1;
    private static final int DIMENSION_BIGGER = 2;
    private static final int DIMENSION_SMALLER = 3;

    private int mPreferredDimension = DIMENSION_WIDTH;

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareImageView, defStyle, 0);
        // An unset attribute keeps width; any value other than 1, 2 or 3 also ends in the default
        // branch of onMeasure.
        mPreferredDimension = a.getInt(R.styleable.SquareImageView_preferredDimension, DIMENSION_WIDTH);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run first: it sets the measured width and height that the switch below picks from.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int side;
        switch (mPreferredDimension) {
            case DIMENSION_HEIGHT:
                side = height;
                break;
            case DIMENSION_BIGGER:
                side = Math.max(width, height);
                break;
            case DIMENSION_SMALLER:
                side = Math.min(width, height);
                break;
            default:
                // E.g. measured 300x200: width gives 300x300, height 200x200, bigger 300x300,
                // smaller 200x200.
                side = width;
        }
        setMeasuredDimension(side, side);
    }
}
