package com.lanratro.selfies;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanratro.selfies.model.Profile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dialog for editing the user's display name, Twitter handle and blog address.
 */
public class ProfileDialogFragment extends DialogFragment implements TextWatcher {
    private static final String PROFILE_NAME = "name";
    private static final String PROFILE_TWITTER = "twitter";
    private static final String PROFILE_BLOG = "blog";

    private ProfileDialogListener mListener = null;
    private EditText mNameView;
    private EditText mTwitterView;
    private EditText mBlogView;
    private Button mSaveButton;

    /**
     * The values go into the arguments bundle rather than fields, so they are restored when the
     * framework recreates the fragment. The display name is resolved here with the given Context.
     */
    public static ProfileDialogFragment newInstance(Profile profile, Context context) {
        ProfileDialogFragment fragment = new ProfileDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ProfileDialogFragment.PROFILE_NAME, profile.getDisplayName(context));
        arguments.putString(ProfileDialogFragment.PROFILE_TWITTER,profile.getTwitter());
        arguments.putString(ProfileDialogFragment.PROFILE_BLOG,profile.getWebsite());
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Sets object to be notified when profile value is updated
     */
    public void setListener(ProfileDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.profile_dialog, null);
        builder.setView(view);
        // The builder is set not to be cancelable, so the Cancel and Save buttons are the intended
        // ways to close the dialog. The fragment too, as it applies its own flag to the dialog.
        builder.setCancelable(false);
        setCancelable(false);

        Bundle arguments = getArguments();

        mNameView = (EditText) view.findViewById(R.id.profile_name_edit);
        mBlogView = (EditText) view.findViewById(R.id.profile_blog_address_edit);
        mTwitterView = (EditText) view.findViewById(R.id.profile_twitter_handle_edit);
        // The text is filled in before the watchers are attached below, so this does not run
        // validate(). That order matters: validate() uses mSaveButton, which is only assigned
        // after them. Save therefore starts enabled, whatever the prefilled values are.
        mTwitterView.setText(arguments.getString(ProfileDialogFragment.PROFILE_TWITTER, null));
        mNameView.setText(arguments.getString(ProfileDialogFragment.PROFILE_NAME, null));
        mBlogView.setText(arguments.getString(ProfileDialogFragment.PROFILE_BLOG, null));

        mTwitterView.addTextChangedListener(this);
        mNameView.addTextChangedListener(this);
        mBlogView.addTextChangedListener(this);

        Button cancel = (Button) view.findViewById(R.id.profile_button_cancel);
        mSaveButton = (Button) view.findViewById(R.id.profile_button_save);

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                profileUpdated();
                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Always returns true. The listener gets the raw name and handle, plus the blog address
     * without its scheme.
     */
    private boolean profileUpdated() {
        String name = mNameView.getText().toString();
        String blog = mBlogView.getText().toString();
        String twitter = mTwitterView.getText().toString();
        blog = blog.replace("http://", "").replace("https://", "");
        if (mListener != null) {
            mListener.onProfileUpdated(name, twitter, blog);
        }
        return true;
    }

    private boolean isValidBlog(String blog) {
        Pattern p = Patterns.WEB_URL;
        Matcher m = p.matcher(blog);
        // An empty blog is accepted. Otherwise the whole string has to match the platform's web
        // URL pattern.
        return m.matches() || blog.isEmpty();
    }

    private boolean isValidTwitter(String twitter) {
        // A handle has 1 to 15 letters, digits or underscores with no leading "@", so "@name"
        // fails. An empty handle is accepted.
        return twitter.matches("^[A-Za-z0-9_]{1,15}$") || twitter.isEmpty();
    }

    private boolean isValidName(String name) {
        // Only the name is required. A name made only of spaces still passes.
        return !name.isEmpty();
    }

    private void validate() {
        String name = mNameView.getText().toString();
        String blog = mBlogView.getText().toString();
        String twitter = mTwitterView.getText().toString();
        if (isValidName(name) && isValidBlog(blog) && isValidTwitter(twitter)) {
            mSaveButton.setEnabled(true);
        } else {
            mSaveButton.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        //nothing to do
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // This runs after any change to any of the three fields. The new text is already in the
        // view at this point.
        validate();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        //nothing to do
    }

    public interface ProfileDialogListener {
        public void onProfileUpdated(String name, String twitter, String blog);
    }
}
