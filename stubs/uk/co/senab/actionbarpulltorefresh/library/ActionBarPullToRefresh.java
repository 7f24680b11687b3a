// Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh: the builder that hands a PullToRefreshLayout its
// options, pullable children and listener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Sets up a {@link PullToRefreshLayout}:
 * {@code from(activity).options(o).theseChildrenArePullable(ids).listener(l).setup(layout)}.
 */
public final class ActionBarPullToRefresh {
    private ActionBarPullToRefresh() {}

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    /** Collects the settings until {@link #setup(PullToRefreshLayout)}. */
    public static final class SetupWizard {
        private final Activity mActivity;
        private Options mOptions;
        private int[] mPullableIds;
        private OnRefreshListener mListener;

        SetupWizard(Activity activity) {
            mActivity = activity;
        }

        public SetupWizard options(Options options) {
            mOptions = options;
            return this;
        }

        /** Ids of the layout's descendants a pull may start on; ids not found are skipped. */
        public SetupWizard theseChildrenArePullable(int... viewIds) {
            mPullableIds = viewIds;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            Options options = mOptions != null ? mOptions : Options.create().build();
            layout.setup(mActivity, options.mHeaderTransformer, mPullableIds, mListener);
        }
    }
}
