/*
 * A StreamFragment for the popular stream. Its Provider names the stream "popular" and inherits
 * the base Provider's requests, only adding a type parameter.
 */
package com.lanratro.selfies;

import android.content.Context;

import com.lanratro.selfies.model.Datastore;

import java.util.Map;

public class PopularFragment extends StreamFragment<PopularFragment.Provider> {

  @Override
  public Provider buildStreamProvider(Datastore datastore) {
    return new Provider(datastore);
  }

  public class Provider extends StreamFragment.Provider {

    Provider(Datastore datastore) {
      super(datastore);
    }

    @Override
    public String getId() {
      return "popular";
    }

    @Override
    public String getTitle(Context context) {
      return context.getString(R.string.actionbar_title_popular);
    }

    @Override
    public void buildStreamUrl(Map<String, String> params) {
      // Puts type=popular into the given parameter map. This is the only thing that separates this
      // stream's parameters from the base Provider's.
      params.put(Provider.QUERY_PARAM_TYPE, Provider.QUERY_PARAM_TYPE_VALUE);
    }

    public static final String QUERY_PARAM_TYPE = "type";
    public static final String QUERY_PARAM_TYPE_VALUE = "popular";

  }

}
