/*
 * Shows the stream of all selfies: its Provider adds no query parameters, identifies itself as
 * "everyone", and takes its title and turquoise highlight from resources.
 */
package com.lanratro.selfies;

import android.content.Context;

import com.lanratro.selfies.model.Datastore;

import java.util.Map;

public class EveryoneFragment extends StreamFragment<EveryoneFragment.Provider> {

    @Override
    public Provider buildStreamProvider(Datastore datastore) {
        return new Provider(datastore);
    }

    public class Provider extends StreamFragment.Provider {

        Provider(Datastore datastore) {
            super(datastore);
        }

        /**
         * Leaves the map untouched, so the request carries only the parameters already in it.
         */
        @Override
        public void buildStreamUrl(Map<String, String> queryParams) {
            // Everyone stream doesn't need any params
        }

        @Override
        public String getId() {
            return "everyone";
        }

        @Override
        public String getTitle(Context context) {
            return context.getString(R.string.actionbar_title_everyone);
        }

        @Override
        public int getHighlightColor(Context context) {
            return context.getResources().getColor(R.color.turquoise);
        }

    }

}
