/*
 * A titleless dialog that asks the user to confirm a display name after a first upload.
 * newInstance stores the selfie id as an argument; the view prefills the name from preferences,
 * and the text watcher revalidates on every edit so the positive button is enabled only while the
 * field is non-empty. Confirming saves the name to preferences and sends a local
 * ACTION_FIRST_UPLOAD broadcast with the selfie id and the name; the negative button only
 * dismisses.
 */
package com.lanratro.selfies;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanratro.selfies.util.PreferenceUtil;

public class FirstUploadDialogFragment extends DialogFragment implements TextWatcher {
    public final static String TAG = "Selfies";

    /** Broadcast when a user confirms their display name after the first upload. */
    public static final String ACTION_FIRST_UPLOAD = "com.lanratro.selfies.first_upload";

    /** Selfie id extra in the ACTION_FIRST_UPLOAD intents. */
    public static final String SELFIE_ID_EXTRA = "selfieId";

    /** Provides the newly selected display name in the broadcasts. */
    public static final String DISPLAY_NAME_EXTRA = "displayName";

    /** Record id passed in as an argument to this DialogFragment. */
    public static final String SELFIE_ID_ARGUMENT = "selfieId";

    protected EditText mDisplayNameText;
    protected View mPositiveButton;
    protected View mNegativeButton;

    /**
     * The id goes into the arguments so it survives fragment recreation; the positive button reads
     * it back.
     */
    public static FirstUploadDialogFragment newInstance(long selfieId) {
        FirstUploadDialogFragment fragment = new FirstUploadDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(SELFIE_ID_ARGUMENT, selfieId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 as the theme keeps the default dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.first_upload_dialog_fragment, container, false);

        mDisplayNameText = (EditText) view.findViewById(R.id.display_name_text);
        mDisplayNameText.setText(PreferenceUtil.getUserDisplayName(getActivity()));

        mPositiveButton = view.findViewById(R.id.positive_button);
        mNegativeButton = view.findViewById(R.id.negative_button);

        // Added only after both buttons are found: validate touches mPositiveButton, so a watched
        // text change before then would throw a NullPointerException.
        mDisplayNameText.addTextChangedListener(this);

        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the dialog, then send the broadcast
                dismiss();

                Bundle arguments = getArguments();

                // This should never happen of course
                if (arguments == null) {
                    Log.v(TAG, "FirstUploadDialogFragment had no selfieId");
                    return;
                }

                // If the argument is absent, -1 is used and is broadcast as is.
                long selfieId = arguments.getLong(SELFIE_ID_ARGUMENT, -1);
                // The live Editable is saved to preferences as a String but put into the intent as
                // a CharSequence, so receivers read it with getCharSequenceExtra.
                CharSequence displayName = mDisplayNameText.getText();

                // Save the display name to show on future selfies
                PreferenceUtil.setUserDisplayName(getActivity(), displayName.toString());

                Intent intent = new Intent(ACTION_FIRST_UPLOAD);

                intent.putExtra(SELFIE_ID_EXTRA, selfieId);
                intent.putExtra(DISPLAY_NAME_EXTRA, displayName);

                // LocalBroadcastManager delivers only within this app's process, to receivers
                // registered with it for ACTION_FIRST_UPLOAD.
                LocalBroadcastManager broadcastManager =
                        LocalBroadcastManager.getInstance(getActivity());
                broadcastManager.sendBroadcast(intent);
            }
        });

        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume replaces any unsaved edit; setText fires afterTextChanged, and
        // validate is also called directly so the button state matches the reloaded text.
        mDisplayNameText.setText(PreferenceUtil.getUserDisplayName(getActivity()));
        validate();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        validate();
    }

    /**
     * Clearing the field disables the positive button; whitespace-only text still enables it,
     * since TextUtils.isEmpty checks only for null or zero length.
     */
    private void validate() {
        mPositiveButton.setEnabled(hasDisplayName());
    }

    public boolean hasDisplayName() {
        return !TextUtils.isEmpty(mDisplayNameText.getText());
    }
}
