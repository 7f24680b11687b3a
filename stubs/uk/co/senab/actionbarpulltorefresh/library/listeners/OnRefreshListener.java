// Stand-in for ActionBar-PullToRefresh's OnRefreshListener: told when the user pulls a view to refresh.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Receives refreshes started by a pull.
 */
public interface OnRefreshListener {
    /** @param view the pullable view the user pulled */
    void onRefreshStarted(View view);
}
