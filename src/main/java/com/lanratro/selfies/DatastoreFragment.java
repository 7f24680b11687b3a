package com.lanratro.selfies;

import android.app.Activity;
import android.app.Fragment;

import com.lanratro.selfies.model.Datastore;

/**
 * Fragment that simplifies access to a Datastore object.  Embed your Fragment inside
 * an Activity that implements the DatastoreProvider interface and use getDatastore()
 * within your Fragment to access the current Datastore.
 */
public class DatastoreFragment extends Fragment {
    public interface DatastoreProvider {
        public Datastore getDatastore();
    }

    private DatastoreProvider mDatastoreProvider;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement DatastoreProvider. A mismatch fails at attach,
            // with the activity named in the message.
            mDatastoreProvider = (DatastoreProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DatastoreProvider");
        }
    }

    /**
     * Valid only after onAttach. Before that the provider field is null.
     */
    public Datastore getDatastore() {
        return mDatastoreProvider.getDatastore();
    }
}
