/*
 * Shows the selfie stream of a single channel. fragmentForChannel puts the channel name into the
 * arguments, and buildStreamProvider reads it back, caches it in mChannelName and builds a
 * Provider. The Provider adds the channel to the stream query, keys itself by channel name, and
 * takes its title and highlight colour from the Channel. The camera intent carries the channel so
 * a new selfie starts out in it.
 */
package com.lanratro.selfies;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanratro.selfies.model.Channel;
import com.lanratro.selfies.model.Datastore;

import java.util.Map;

public class ChannelFragment extends StreamFragment<ChannelFragment.Provider> {

    public static final String CHANNEL_ARGUMENT = "channel";
    public static final String QUERY_PARAM_CHANNEL = "channel";

    private String mChannelName;

    /**
     * The stored name is the only way buildStreamProvider learns the channel; a fragment built
     * with a plain constructor and no arguments throws there.
     */
    public static ChannelFragment fragmentForChannel(Channel channel) {
        Bundle arguments = new Bundle(1);
        arguments.putString(ChannelFragment.CHANNEL_ARGUMENT, channel.getName());

        ChannelFragment fragment = new ChannelFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A null channel always reaches the base handler, and so does every channel before
     * buildStreamProvider has set mChannelName.
     */
    @Override
    public void onSelectChannel(Channel channel) {
        // Selecting the channel already shown does nothing
        if (channel == null || !channel.getName().equals(mChannelName)) {
            super.onSelectChannel(channel);
        }
    }

    @Override
    public Intent buildCameraIntent() {
        // The base intent is extended rather than replaced; CameraActivity reads this extra in
        // onCreate and presets the postview channel, which stays editable unless the request is a
        // reselfie or recaption.
        Intent intent = super.buildCameraIntent();

        // A channel fragment means an active channel
        intent.putExtra(CameraActivity.ACTIVE_CHANNEL_EXTRA, getStreamProvider().getChannelName());

        return intent;
    }


    @Override
    public Provider buildStreamProvider(Datastore datastore) {
        // Missing arguments or a missing name leave no channel to stream, so both fail fast with a
        // RuntimeException.
        Bundle arguments = getArguments();

        if (arguments == null) {
            throw new RuntimeException("ChannelFragment requires channel argument to be set");
        }

        String name = arguments.getString(CHANNEL_ARGUMENT);
        if (name == null) {
            throw new RuntimeException("ChannelFragment requries chanel argument to be a valid channel name");
        }

        // Cached so onSelectChannel can tell whether the chosen channel is the one already shown.
        mChannelName = name;

        return new Provider(datastore, name);
    }

    public class Provider extends StreamFragment.Provider {

        private final Channel mChannel;
        private final String mId;

        public Provider(Datastore datastore, String channel) {
            this(datastore, new Channel(channel));
        }

        public Provider(Datastore datastore, Channel channel) {
            super(datastore);
            mChannel = channel;
            // The prefix keeps channel ids distinct from the plain "everyone" id; channel "cats"
            // gives "channel:cats".
            mId = "channel:" + mChannel.getName();
        }

        @Override
        public void buildStreamUrl(Map<String, String> queryParams) {
            // Puts the raw channel name under the "channel" key, replacing any earlier value in
            // the map.
            queryParams.put(QUERY_PARAM_CHANNEL, mChannel.getName());
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getTitle(Context context) {
            // The resource is a format string whose placeholder receives the channel's displayable
            // name rather than its raw name.
            String format = context.getResources().getString(R.string.actionbar_title_channel);
            return String.format(format, mChannel.getDisplayableName());
        }

        @Override
        public int getHighlightColor(Context context) {
            return mChannel.getBackgroundColour(context);
        }

        public String getChannelName() {
            return mChannel.getName();
        }

    }

}
