/*
 * Dialog for picking a channel name. The user can type one, tap a recent channel in a grid, or
 * fill in a random default channel. Done, or the keyboard's done action, hands the sanitized name
 * to a ChannelAddDialogListener and dismisses the dialog. A TextWatcher rewrites the field with
 * Channel.sanitizeName after every edit, so typed, random and recent names all pass through it.
 * The grid is backed by a cursor from Channel.findRecent.
 */
package com.lanratro.selfies.camera;

import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanratro.selfies.R;
import com.lanratro.selfies.model.Channel;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.widget.ChannelTextView;

import java.util.Random;

public class ChannelAddDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    private EditText mEditText;
    private String[] mRandomChannels;
    /**
     * Must be set through setChannelAddDialogListener before Done fires, because triggerDone calls
     * it without a null check.
     */
    private ChannelAddDialogListener mDialogListener;
    private CursorAdapter mRecentChannelsAdapter;
    private static final String ARG_CHANNEL_NAME = "ARG_CHANNEL_NAME";
    /**
     * Passed to Channel.findRecent as the number of recent channels the grid asks for.
     */
    private static final long CHANNEL_LIMIT = 6;

    public interface ChannelAddDialogListener {
        void onChannelSelected(String selectedChannelName);
    }

    public void setChannelAddDialogListener(ChannelAddDialogListener listener){
        mDialogListener = listener;
    }

    /**
     * The name travels in the arguments Bundle, so the fragment keeps it when it is recreated.
     */
    public static ChannelAddDialogFragment newInstance(String channelName) {
       ChannelAddDialogFragment af = new ChannelAddDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHANNEL_NAME, channelName);
        af.setArguments(args);
        return af;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; a theme of 0 keeps the default theme for that style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.channel_add_dialog_fragment, container);

        // Declare the EditText
        mEditText = (EditText) layout.findViewById(R.id.channel_edittext);
        mEditText.addTextChangedListener(mTextWatcher);

        // A missing or null argument reads as the empty string, which leaves the field blank.
        String channelName = getArguments().getString(ARG_CHANNEL_NAME, "");
        if (!channelName.isEmpty()) {
            mEditText.setText(channelName);
        }

        mEditText.setOnEditorActionListener(this);

        // cache list of random channels so we don't have to fetch it every single time the random button is hit
        mRandomChannels = Channel.getDefaultChannels(getActivity());

        // Wire up Random Channel button
        ImageButton randomChannelButton = (ImageButton) layout.findViewById(R.id.btn_random_channel);
        randomChannelButton.setOnClickListener(this);

        // Wire up Done button
        Button doneButton = (Button) layout.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);

        // Build adapter of recent channels
        GridView recentChannelsGridView = (GridView) layout.findViewById(R.id.recent_channels);
        mRecentChannelsAdapter = new RecentChannelsAdapter(
                getActivity(), Channel.findRecent(Datastore.getInstance(), CHANNEL_LIMIT));
        recentChannelsGridView.setAdapter(mRecentChannelsAdapter);
        recentChannelsGridView.setOnItemClickListener(this);

        return layout;
    }

    @Override
    public void onDestroyView() {
        // The adapter does not close its cursor, so it is closed with the view it filled.
        mRecentChannelsAdapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_random_channel:
                triggerRandom();
                break;
            case R.id.btn_done:
                triggerDone();
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Takes the name from the tapped cell's ChannelTextView. Putting it in the field runs it
        // through the sanitizing watcher.
        final ChannelTextView channelTextView = (ChannelTextView) view.findViewById(R.id.channel);
        setChannelText(channelTextView.getChannelName());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the done action is consumed; any other action returns false so the editor handles
        // it.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            triggerDone();
            handled = true;
        }
        return handled;
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Sanitize channel name
            String sanitizedChannel = s.toString();
            sanitizedChannel = Channel.sanitizeName(sanitizedChannel);

            // Compare original channel with sanitized channel
            if (!getChannelText().equals(sanitizedChannel)) {
                s.clear();
                s.insert(0, sanitizedChannel);
            }
        }

    };


    public void triggerDone() {
        String channelName = getChannelText();
        // The name is sanitized once more before the listener gets it, and then the dialog closes.
        channelName = Channel.sanitizeName(channelName);
        mDialogListener.onChannelSelected(channelName);
        dismiss();
    }

    public String getChannelText() {
        return mEditText.getText().toString();
    }

    public void setChannelText(String channel) {
        mEditText.setText(channel);
    }

    public void triggerRandom() {
        String randomChannel = getRandomChannel();
        setChannelText(randomChannel);
    }

    public String getRandomChannel() {
        // Picks uniformly from the cached defaults. An empty array makes nextInt(0) throw
        // IllegalArgumentException.
        return mRandomChannels[new Random().nextInt(mRandomChannels.length)];
    }

    private class RecentChannelsAdapter extends CursorAdapter {
        private LayoutInflater mLayoutInflater;

        public RecentChannelsAdapter(Context context, Cursor c) {
            // Flags of 0 register no content observer, so the grid keeps the rows the cursor held
            // when the dialog opened.
            super(context, c, 0);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ChannelTextView channelTextView = (ChannelTextView) view.findViewById(R.id.channel);

            // Finds the name column by name for every bound row.
            final String channelName = cursor.getString(cursor.getColumnIndex(Channel.COLUMN_CHANNEL_NAME));
            channelTextView.setChannelName(channelName);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each grid cell is inflated from channel_single without attaching it; bindView fills
            // in the name later.
            return mLayoutInflater.inflate(R.layout.channel_single, parent, false);
        }
    }

}
