// Stand-in for ActionBar-PullToRefresh's Options: carries the header transformer a PullToRefreshLayout uses.
package uk.co.senab.actionbarpulltorefresh.library;

/**
 * Settings for {@link ActionBarPullToRefresh}.
 */
public final class Options {
    final DefaultHeaderTransformer mHeaderTransformer;

    private Options(DefaultHeaderTransformer headerTransformer) {
        mHeaderTransformer = headerTransformer;
    }

    public static Builder create() {
        return new Builder();
    }

    /** Builds {@link Options}; without a transformer a plain {@link DefaultHeaderTransformer} is used. */
    public static final class Builder {
        private DefaultHeaderTransformer mHeaderTransformer;

        public Builder headerTransformer(DefaultHeaderTransformer headerTransformer) {
            mHeaderTransformer = headerTransformer;
            return this;
        }

        public Options build() {
            return new Options(mHeaderTransformer != null ? mHeaderTransformer : new DefaultHeaderTransformer());
        }
    }
}
