/*
 * Keeps a navigation drawer's list and its version footer in step with the adapter that fills the
 * list. A DrawerAdapter subclass builds DrawerItem rows, and Drawer attaches it to the ListView
 * and watches it through a DataSetObserver. On every data change it re-measures the list to decide
 * whether the version text sits in a fixed container below the list or is handed to the adapter to
 * show as a menu entry. Row taps go through selectItem, which notifies observers and so runs
 * refresh again. Tapping the version asks the adapter for its easter egg, which hide takes away
 * again; show and hide also clear the image cache through PicassoTools.
 */
package com.lanratro.selfies.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratro.selfies.BuildConfig;
import com.lanratro.selfies.R;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.util.Memory;
import com.lanratro.selfies.util.PicassoTools;

public class Drawer implements AdapterView.OnItemClickListener{

	public static final String TAG = "Selfies.Drawer";

	private Context mContext;
	private Datastore mDatastore;
	private DrawerLayout mDrawerLayout;
	private DrawerAdapter mAdapter;

	private LinearLayout mVersionContainer;
	private ListView mDrawer;
	/**
	 * True while the list leaves room below it, so the separate version container is shown; false
	 * means the adapter shows the version instead. Only refresh changes it.
	 */
	private boolean mFixedVersion = true;
	/**
	 * Tracks whether show has run since the last cache-clearing hide, so the cache is cleared once
	 * per visible period rather than on every call.
	 */
	private boolean mVisible = false;
	/**
	 * Given in density-independent units; refresh multiplies it by the screen density before
	 * comparing with pixel heights.
	 */
	private static final int ABOUT_OFFSET = 50;
	/**
	 * Links adapter changes back to this drawer: a normal change re-runs the layout check, and
	 * invalidation detaches the adapter.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refresh();
		}

		@Override
		public void onInvalidated() {
			setAdapter(null);
		}
	};

	/**
	 * Each row supplies its own view, enabled state, id string and view type, and the adapter
	 * delegates to it by position.
	 */
	public interface DrawerItem {
		public void onItemClick();
		public View getView(View convertView, ViewGroup parentView);
		public boolean isEnabled();
		public String getItemId();
		public int getItemViewType();
	}

	/**
	 * Subclasses build their rows in prepareMenu and can read showsVersion and showsEasterEgg to
	 * decide which rows to include.
	 */
	public static abstract class DrawerAdapter extends BaseAdapter {
		private boolean mShowVersion = false;
		private boolean mShowEasterEgg = false;

		abstract public void onSelectItem(int pos, DrawerItem item);
		@Override
		abstract public DrawerItem getItem(int pos);
		abstract protected void prepareMenu();

		/**
		 * Notifying fires the Drawer's observer, whose refresh may call showVersion or hideVersion
		 * again; their flag guards stop that from looping once the flag already matches.
		 */
		private void reloadMenu() {
			prepareMenu();
			notifyDataSetChanged();
		}

		/**
		 * The item reacts first, then the subclass, and the final notify makes the list redraw
		 * with any state they changed.
		 */
		public void selectItem(int pos) {
			DrawerItem item = getItem(pos);
			item.onItemClick();
			onSelectItem(pos, item);
			notifyDataSetChanged();
		}

		public boolean showsEasterEgg() {
			return mShowEasterEgg;
		}

		public boolean showsVersion() {
			return mShowVersion;
		}

		/**
		 * Calling it twice rebuilds the menu only once; the same guard pattern holds for the other
		 * three toggles.
		 */
		protected void showEasterEgg() {
			if (!mShowEasterEgg) {
				mShowEasterEgg = true;
				reloadMenu();
			}
		}

		protected void hideEasterEgg() {
			if (mShowEasterEgg) {
				mShowEasterEgg = false;
				reloadMenu();
			}
		}

		protected void showVersion() {
			if (!mShowVersion) {
				mShowVersion = true;
				reloadMenu();
			}
		}

		protected void hideVersion() {
			if (mShowVersion) {
				mShowVersion = false;
				reloadMenu();
			}
		}

		/**
		 * BaseAdapter overrides
		 */
		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so clicks are resolved by position, never by id.
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).isEnabled();
		}

		@Override
		public int getItemViewType(int position) {
			// Subclasses returning more than one type must also override getViewTypeCount, which
			// BaseAdapter leaves at 1.
			return getItem(position).getItemViewType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DrawerItem item = getItem(position);
			return item.getView(convertView, parent);
		}
	}

	public Drawer(Context context, Datastore store, DrawerLayout layout, View drawer) {
		mContext = context;
		mDatastore = store;
		mDrawerLayout = layout;
		// The drawer view must contain the channels list, the version container and the version
		// text, since all three are looked up and used without null checks.
		mDrawer = (ListView) drawer.findViewById(R.id.channels);
		mDrawer.setOnItemClickListener(this);

		// set up the version text
		mVersionContainer = (LinearLayout) drawer.findViewById(R.id.version_container);
		mVersionContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				versionClicked();
			}
		});

		TextView version = (TextView) drawer.findViewById(R.id.version);
		String versionName = BuildConfig.VERSION_NAME;
		version.setText(versionName);
	}

	public ListView getListView() {
		return mDrawer;
	}

	public void destroy() {
		setAdapter(null);
	}

	public void setAdapter(DrawerAdapter adapter) {
		// Detaching first stops the old adapter from triggering refresh; a null argument leaves
		// mAdapter null but does not clear the ListView's own adapter.
		unsetAdapter();
		if (adapter != null) {
			mAdapter = adapter;
			mAdapter.registerDataSetObserver(mDataSetObserver);
			mDrawer.setAdapter(mAdapter);
		}
	}

	private void unsetAdapter() {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = null;
	}

	private void showVersion() {
		// Exactly one place shows the version at a time: the fixed container or the adapter's menu
		// row.
		if (mFixedVersion) {
			mVersionContainer.setVisibility(View.VISIBLE);
			if (mAdapter != null) {
				mAdapter.hideVersion();
			}
		} else {
			mVersionContainer.setVisibility(View.GONE);
			if (mAdapter != null) {
				mAdapter.showVersion();
			}
		}
	}

	public void refresh() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Width is forced to the full screen and height capped at it, giving the height the list
		// would want on this display.
		int widthParam = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY);
		int heightParam = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST);
		mDrawer.measure(widthParam, heightParam);
		// Example: 1920 px tall at density 3 gives a limit of 1920 − 150 = 1770, so a list
		// measuring 1800 px moves the version into the menu.
		if (mDrawer.getMeasuredHeight() >= metrics.heightPixels - (ABOUT_OFFSET * metrics.density)) {
			mFixedVersion = false;
		} else {
			mFixedVersion = true;
		}
		showVersion();
	}

	public void show() {
		if (!mVisible) {
			mVisible = true;
			// The cache is cleared on the first show after a hide that reset mVisible.
			PicassoTools.clearCache();
		}
	}

	public void hide() {
		if (mAdapter != null) {
			// The easter egg is withdrawn on every hide, whether or not the cache is cleared.
			mAdapter.hideEasterEgg();
		}
		// Outside low memory mVisible stays true, so the next show does not clear the cache again.
		if (mVisible && Memory.isLowMemory()) {
			mVisible = false;
			PicassoTools.clearCache();
		}
	}

	public void showEasterEgg() {
		mAdapter.showEasterEgg();
	}

	private int getWidthPixels() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * AdapterView.OnItemClickListener
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list keeps its last rows after the adapter is dropped.
		if (mAdapter != null) {
			mAdapter.selectItem(position);
		}
	}

	private void versionClicked() {
		// Does nothing when no adapter is attached.
		if (mAdapter != null) {
			mAdapter.showEasterEgg();
		}
	}

}
