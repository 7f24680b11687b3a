package com.lanratro.selfies;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;

import com.lanratro.selfies.stream.StreamSelfie;

/**
 * Entry point for incoming selfie links. It starts MainActivity with the selfie id under its own
 * back stack.
 */
public class BrowseActivity extends Activity {

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // Without data, nothing is started.
        Uri intentData = intent.getData();

        // Indicates an incoming link, parse the URI and open the selfie in the app
        if (intentData != null) {
            // Create the parent stack so the app cold-starts properly
            TaskStackBuilder builder = TaskStackBuilder.create(this);
            Intent mainActivity = new Intent(this, MainActivity.class);

            // The last path segment carries the encoded selfie id, which StreamSelfie turns back
            // into an int. The link goes along too, so the permalink checks the user it names.
            int selfieId = StreamSelfie.getSelfieFromEncoding(intentData.getLastPathSegment());
            mainActivity.putExtra(SelfiePermalinkFragment.SELFIE_ARG_SELFIE_ID, selfieId);
            mainActivity.setData(intentData);
            mainActivity.setAction(Intent.ACTION_VIEW);

            builder.addNextIntent(mainActivity);
            builder.startActivities();
        }
    }
}
