/*
 * Keeps one child view per filter in its own adapter, each showing the bitmap given to setBitmap
 * run through that filter, and reports taps on a preview to a listener. setFilters and setBitmap
 * both end in invalidate, which is overridden here to build children when there are none and then
 * start one background task per child. Every task sets its filter on the same ProcessedBitmap
 * before reading the result, then fades the layered image into that child's preview. The selection
 * lives in the adapter's active position: its click handler updates it first, then calls
 * setCurrentItem to restyle children and notify the listener.
 */
package com.lanratro.selfies.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratro.selfies.R;
import com.lanratro.selfies.graphics.BitmapFilter;
import com.lanratro.selfies.graphics.ProcessedBitmap;
import com.lanratro.selfies.util.AnimationUtil;

import java.util.ArrayList;

public class BitmapFilterPreviewList extends LinearLayout {

    /**
     * Receives the active filter, or null when position 0 is chosen because getActiveFilter treats
     * DEFAULT_POSITION as no filter, together with the tapped index.
     */
    public interface OnSelectBitmapFilterListener {
        void onSelectBitmapFilter(BitmapFilter bitmapFilter, int adapterIndex);
    }

    private Context mContext;
    private BitmapFilterAdapter mAdapter;
    /**
     * Wraps the latest bitmap; while it is null no preview is built or refreshed.
     */
    private ProcessedBitmap mProcessedBitmap;
    private OnSelectBitmapFilterListener mOnSelectBitmapFilterListener;

    public BitmapFilterPreviewList(Context context) {
        this(context, null);
    }

    public BitmapFilterPreviewList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BitmapFilterPreviewList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;

        initAdapter();
    }

    /**
     * Runs on every invalidate, including calls made by the framework, so each call starts a fresh
     * round of preview tasks for all children.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        refreshPreviews();
    }

    /**
     * Builds children with a null parent, so each takes this layout's default layout params when
     * added; child i matches adapter item i.
     */
    private void generatePreviews() {
        if (mProcessedBitmap != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View filterView = mAdapter.getView(i, null, null);
                addView(filterView);
            }
        }
    }

    private void refreshPreviews() {
        if (mProcessedBitmap != null) {
            // Children are built only when there are none (setFilters drops them), so a new
            // bitmap reuses the existing children; the null check below skips positions without a
            // child.
            if (getChildCount() == 0) {
                generatePreviews();
            }
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View filterView = getChildAt(i);
                if (filterView != null) {
                    refreshPreview(filterView, mAdapter.getItem(i));
                }
            }
        }
    }

    private void refreshPreview(View view, BitmapFilter filter) {
        if (mProcessedBitmap != null) {
            new ProcessFilterPreviewAndDisplayTask(view, filter).execute(mProcessedBitmap);
        }
    }

    /**
     * Renders one filter preview off the UI thread and shows it in the child's
     * image_filter_preview view.
     */
    public class ProcessFilterPreviewAndDisplayTask
            extends AsyncTask<ProcessedBitmap, Void, LayerDrawable> {

        private static final int TRANSITION_TIME = 250;
        private ImageView mImageView;
        private BitmapFilter mBitmapFilter;

        public ProcessFilterPreviewAndDisplayTask(View view, BitmapFilter filter) {
            // Looked up on the UI thread at construction, so the background step never touches the
            // view hierarchy.
            mImageView = (ImageView) view.findViewById(R.id.image_filter_preview);
            mBitmapFilter = filter;
        }

        @Override
        protected LayerDrawable doInBackground(ProcessedBitmap... bitmap) {
            Resources resources = mContext.getResources();
            ProcessedBitmap processedBitmap = bitmap[0];
            // Changes the filter on the ProcessedBitmap that all tasks share, so the bitmap read
            // next reflects whichever filter was set on it at the time of that read.
            processedBitmap.setFilter(mBitmapFilter);
            Bitmap newBitmap = processedBitmap.getProcessedBitmap();
            // The filter_selected drawable is the second layer, so it is drawn on top of the
            // filtered bitmap.
            Drawable newDrawable[] = {
                    new BitmapDrawable(resources, newBitmap),
                    resources.getDrawable(R.drawable.filter_selected)
            };
            return new LayerDrawable(newDrawable);
        }

        @Override
        protected void onPostExecute(LayerDrawable newDrawable) {
            AnimationUtil.fadeDrawableIntoImageView(mImageView, newDrawable,
                    mContext.getResources().getDrawable(R.drawable.filter_selected),
                    TRANSITION_TIME);
        }
    }

    /**
     * Holds the filter list and the active position; position 0 is the default and stands for no
     * filter in getActiveFilter.
     */
    public class BitmapFilterAdapter extends ArrayAdapter<BitmapFilter> {

        private static final int DEFAULT_POSITION = 0;
        private int mActivePosition = DEFAULT_POSITION;
        private Context mContext;

        public BitmapFilterAdapter(Context context) {
            // Passes -1 as the layout resource; the getView below inflates its own layout instead
            // of using it.
            super(context, -1);
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BitmapFilter filter = getItem(position);
            View filterLayout = LayoutInflater.from(mContext).inflate(
                    R.layout.camera_postview_filter, parent, false);
            SquareImageView filterPreview
                    = (SquareImageView) filterLayout.findViewById(R.id.image_filter_preview);
            TextView filterName = (TextView) filterLayout.findViewById(R.id.image_filter_name);
            filterName.setText(filter.getName());
            filterPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            filterPreview.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Worked case: with 0 active, a tap on item 2 sets the active position to 2,
                    // then setCurrentItem(2, 0) deselects child 0, selects child 2 and reports
                    // item 2; a second tap on item 2 does nothing.
                    int previousPosition = mActivePosition;
                    if (previousPosition != position) {
                        setActivePosition(position);
                        setCurrentItem(position, previousPosition);
                    }
                }
            });
            // Only the active item is marked; all other items are left as inflated.
            if (position == mActivePosition) {
                setViewSelectedState(filterLayout, true);
            }
            return filterLayout;
        }

        /**
         * Falls back to DEFAULT_POSITION when the item at position is null.
         */
        public void setActivePosition(int position) {
            if (getItem(position) != null) {
                mActivePosition = position;
            } else {
                mActivePosition = DEFAULT_POSITION;
            }
        }

        public int getActivePosition() {
            return mActivePosition;
        }

        /**
         * Returns null for position 0, so the listener never receives the first list entry as a
         * filter object.
         */
        public BitmapFilter getActiveFilter() {
            return mActivePosition == DEFAULT_POSITION ? null : getItem(mActivePosition);
        }
    }

    private void initAdapter() {
        mAdapter = new BitmapFilterAdapter(mContext);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Each call wraps the bitmap in a new ProcessedBitmap and re-renders every existing preview
     * through invalidate.
     */
    public void setBitmap(Bitmap bitmap) {
        mProcessedBitmap = new ProcessedBitmap(bitmap, mContext);
        invalidate();
    }

    /**
     * Replaces the whole filter list; an empty list leaves no children and so no previews.
     */
    public void setFilters(ArrayList<BitmapFilter> filters) {
        if (mAdapter == null) {
            initAdapter();
        }
        mAdapter.clear();
        mAdapter.addAll(filters);
        // Previews of an earlier list are dropped, so refreshPreviews builds one per new filter.
        removeAllViews();
        invalidate();
    }

    public void setOnSelectBitmapFilterListener(OnSelectBitmapFilterListener listener) {
        mOnSelectBitmapFilterListener = listener;
    }

    /**
     * Clears the old child before setting the new one, so when both indexes are equal that child
     * ends up selected.
     */
    private void setSelectedImage(int newIndex, int oldIndex) {
        unsetSelectedImage(oldIndex);
        setSelectedImage(newIndex);
    }

    /**
     * Negative indexes, such as the -1 passed by setCurrentItem(int), mean there is nothing to
     * clear.
     */
    private void unsetSelectedImage(int index) {
        if (index >= 0) {
            setImageSelectedState(index, false);
        }
    }

    private void setSelectedImage(int index) {
        if (index >= 0) {
            setImageSelectedState(index, true);
        }
    }

    /**
     * getChildAt returns null for an index without a child, which setViewSelectedState ignores.
     */
    private void setImageSelectedState(int index, boolean selected) {
        View view = getChildAt(index);
        setViewSelectedState(view, selected);
    }

    private void setViewSelectedState(View view, boolean selected) {
        if (view != null) {
            view.findViewById(R.id.image_filter_preview).setSelected(selected);
        }
    }

    private void setCurrentItem(int position) {
        setCurrentItem(position, -1);
    }

    /**
     * Restyles children only, so the adapter's active position must already be set: the listener
     * receives getActiveFilter() along with newItem as the index.
     */
    public void setCurrentItem(int newItem, int oldItem) {
        setSelectedImage(newItem, oldItem);

        if (mOnSelectBitmapFilterListener != null) {
            mOnSelectBitmapFilterListener.onSelectBitmapFilter(mAdapter.getActiveFilter(), newItem);
        }
    }
}
