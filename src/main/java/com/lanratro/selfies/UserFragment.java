/*
 * Shows one user's selfie stream with a profile header added above the list. buildStreamProvider
 * reads the user id from the fragment arguments into mUserId. The inner Provider, the follow
 * buttons and the profile request all read that field. The header first renders whatever mProfile
 * holds, which starts empty. onResume then requests the profile from the API, and its listener
 * replaces mProfile and redraws every header part. Follow and unfollow switch the buttons at once
 * and send the new relationship. Edit opens a dialog whose callback writes the changes into
 * mProfile and saves them to the API.
 */
package com.lanratro.selfies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.Profile;
import com.lanratro.selfies.model.SelfieRelation;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.CircleTransformation;
import com.lanratro.selfies.util.PicassoTools;
import com.lanratro.selfies.util.PreferenceUtil;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows a user's selfies, with additional profile info above the stream
 */
public class UserFragment extends StreamFragment<UserFragment.Provider>
        implements View.OnClickListener,
                   ProfileDialogFragment.ProfileDialogListener
{

    /**
     * Key for the user id in the fragment arguments; buildStreamProvider throws if it is missing.
     */
    public static final String USER_ARGUMENT = "user_id";

    /**
     * Query parameter name that Provider.buildStreamUrl uses to filter the stream by user.
     */
    public static final String QUERY_PARAM_USERID = "user_id";

    /**
     * Starts as an empty Profile so the header methods can run before any API answer arrives.
     */
    private Profile mProfile = new Profile();
    private String mUserId;

    private View mProfileView;
    private ImageView mProfileAvatar;
    private TextView mUsernameView;
    private TextView mTotalsView;
    private TextView mWebsiteNameView;
    private TextView mTwitterHandleView;
    private TextView mFollowButton;
    private TextView mUnfollowButton;
    private ImageButton mEdit;

    private Response.Listener<Profile> mProfileListener = new Response.Listener<Profile>() {
        @Override
        public void onResponse(Profile response) {
            // An answer after the fragment has left is dropped.
            if (!isAdded()) {
                return;
            }
            // The whole profile is replaced, and then counts, details, avatar and follow buttons
            // are redrawn. This is the only place besides onCreateView that reloads the avatar.
            mProfile = response;
            showUserProfile();
            showProfileDetails();
            setAvatar();
            showFollowStatus();
        }
    };

    private Response.ErrorListener mProfileError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Failures appear only as a toast, and only while the fragment is attached; the header
            // keeps its previous profile.
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.get_selfie_failed, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The only shown way to supply the required user id argument; a fragment built without it
     * fails in buildStreamProvider.
     */
    public static UserFragment fragmentForUserId(String userId) {
        Bundle args = new Bundle(1);
        args.putString(USER_ARGUMENT, userId);
        UserFragment fragment = new UserFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A null id is ignored. Otherwise the id is passed to the superclass only when it differs from
     * the user shown here, compared as strings: id 42 against mUserId "42" is dropped. While
     * mUserId is null, every non-null id is passed on.
     */
    @Override
    public void onSelectUser(Integer userId) {
        if(userId == null)
            return;
        if( mUserId == null) {
            super.onSelectUser(userId);
        }
        else {
            if(!mUserId.equals(userId.toString())) {
                super.onSelectUser(userId);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Comparing the stored own id with mUserId decides between the edit button and the follow
        // buttons; a null stored id counts as another user's profile.
        String myUserId = PreferenceUtil.getUserId(getActivity());
        if (myUserId != null && myUserId.equals(mUserId)) {
            mEdit.setVisibility(View.VISIBLE);
            mFollowButton.setVisibility(View.GONE);
            mUnfollowButton.setVisibility(View.GONE);
        }
        else {
            mEdit.setVisibility(View.GONE);
            showFollowStatus();
        }

        showUserProfile();
        showProfileDetails();
        // On your own profile this call returns early, so the follow buttons stay hidden as set
        // above.
        showFollowStatus();

        // A fresh request is made on every resume; its result arrives through mProfileListener or
        // mProfileError.
        loadProfileFromApi();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The header is inflated without a parent because it is attached later by addHeaderView in
        // onActivityCreated rather than to the container.
        mProfileView = inflater.inflate(R.layout.profile, null);
        mProfileAvatar = (ImageView) mProfileView.findViewById(R.id.profile_avatar);
        // Runs before the other views are looked up, because setAvatar only touches mProfileAvatar
        // and the current mProfile.
        setAvatar();
        mEdit = (ImageButton) mProfileView.findViewById(R.id.profile_edit);
        mUsernameView = (TextView) mProfileView.findViewById(R.id.profile_name);
        mTotalsView = (TextView) mProfileView.findViewById(R.id.profile_totals);
        mFollowButton = (TextView) mProfileView.findViewById(R.id.profile_follow);
        mUnfollowButton = (TextView) mProfileView.findViewById(R.id.profile_unfollow);
        mWebsiteNameView = (TextView) mProfileView.findViewById(R.id.profile_blog_address);
        mTwitterHandleView = (TextView) mProfileView.findViewById(R.id.profile_twitter_handle);

        // Every optional control starts hidden; showProfileDetails, showFollowStatus and onResume
        // reveal the ones that apply.
        mWebsiteNameView.setVisibility(View.GONE);
        mTwitterHandleView.setVisibility(View.GONE);
        mFollowButton.setVisibility(View.GONE);
        mUnfollowButton.setVisibility(View.GONE);
        mEdit.setVisibility(View.GONE);

        mWebsiteNameView.setOnClickListener(this);
        mTwitterHandleView.setOnClickListener(this);
        mFollowButton.setOnClickListener(this);
        mUnfollowButton.setOnClickListener(this);
        mEdit.setOnClickListener(this);

        showUserProfile();
        showProfileDetails();
        showFollowStatus();

        // The view returned is the one the superclass builds; the profile header is held
        // separately until onActivityCreated.
        return super.onCreateView(inflater, parent, savedInstanceState);
    }

    /**
     * Joins the nonzero counts with ", " using plural strings. For example, 3 selfies, 0 likes and
     * 2 reactions give two entries, and all-zero counts give empty text. It needs an attached
     * activity for resources.
     */
    private void showUserProfile() {
        Resources r = getActivity().getResources();
        ArrayList<String> countList = new ArrayList<>();

        if (mProfile.getSelfieCount() > 0) {
            countList.add(r.getQuantityString(R.plurals.profile_selfie_count, mProfile.getSelfieCount(),
                    mProfile.getSelfieCount()));
        }

        if (mProfile.getLikesCount() > 0) {
            countList.add(r.getQuantityString(R.plurals.profile_like_count, mProfile.getLikesCount(),
                    mProfile.getLikesCount()));
        }

        if (mProfile.getReactionCount() > 0) {
            countList.add(r.getQuantityString(R.plurals.profile_recaption_count, mProfile.getReactionCount(),
                    mProfile.getReactionCount()));
        }
        String combined = TextUtils.join(", ", countList);
        mTotalsView.setText(combined);
    }

    private void showProfileDetails() {
        mUsernameView.setText(mProfile.getDisplayName(getActivity()));

        // An empty handle or website hides its view.
        if (mProfile.hasTwitter()) {
            mTwitterHandleView.setText("@" + mProfile.getTwitter());
            mTwitterHandleView.setVisibility(View.VISIBLE);
        } else {
            mTwitterHandleView.setVisibility(View.GONE);
        }

        // Only the website view's visibility changes; its text is not set here.
        mWebsiteNameView.setVisibility(mProfile.hasWebsite() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The header is added here, after onCreateView has created mProfileView and the superclass
        // has created the list.
        ListView listView = getListView();

        /**
         * Add profile information to the top of the list above the stream
         */
        listView.addHeaderView(mProfileView);
    }

    @Override
    public UserFragment.Provider buildStreamProvider(Datastore datastore) {

        // Besides building the provider, this sets mUserId, which onSelectUser, onResume, the
        // click handlers, loadProfileFromApi and Provider all read. It throws when the arguments
        // or the id are missing.
        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new RuntimeException("UserFragment requires user id argument");
        }
        mUserId = bundle.getString(USER_ARGUMENT);
        if (mUserId == null) {
            throw new RuntimeException("UserFragment requires valid user id");
        }
        // Provider does not keep its userId argument; its methods read this fragment's mUserId.
        return new Provider(datastore, mUserId);
    }

    /**
     * Leaves the buttons unchanged when detached, when no own id is stored, or on your own
     * profile. Otherwise exactly one of follow or unfollow is shown, matching
     * mProfile.isFollowing().
     */
    private void showFollowStatus() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String myUserId = PreferenceUtil.getUserId(activity);
        if (myUserId == null || myUserId.equals(mUserId)) {
            // don't show follow options for your own profile
            return;
        }
        if (mProfile.isFollowing()) {
            mFollowButton.setVisibility(View.GONE);
            mUnfollowButton.setVisibility(View.VISIBLE);
        }
        else {
            mFollowButton.setVisibility(View.VISIBLE);
            mUnfollowButton.setVisibility(View.GONE);
        }

    }

    /**
     * Takes the name from the first stored stream selfie by this user. When none exists,
     * ModelNotFound is thrown, and getTitleOtherSelfies turns it into the unknown-user title.
     */
    private String getUserDisplayName(String userId) throws Datastore.ModelNotFound {
        StreamSelfie selfie = StreamSelfie.findFirstByUser(getDatastore(), userId);
        return selfie.getDisplayName();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_edit: {
                clickedEdit();
                break;
            }
            case R.id.profile_follow: {
                clickedFollow();
                break;
            }
            case R.id.profile_unfollow: {
                clickedUnfollow();
                break;
            }
            case R.id.profile_blog_address: {
                clickedBlog();
                break;
            }
            case R.id.profile_twitter_handle: {
                clickedTwitter();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The buttons switch before the request is sent, and mProfile is left unchanged.
     * Integer.parseInt needs a decimal int id; a non-numeric mUserId throws here.
     */
    private void clickedUnfollow() {
        mUnfollowButton.setVisibility(View.GONE);
        mFollowButton.setVisibility(View.VISIBLE);
        SelfieRelation relation = new SelfieRelation(Integer.parseInt(mUserId));
        relation.setNoRelation();
        Api.getInstance().setRelationship(relation);
    }

    private void clickedFollow() {
        mUnfollowButton.setVisibility(View.VISIBLE);
        mFollowButton.setVisibility(View.GONE);
        // Same parsing rule as unfollow; the relation is marked as friend instead of cleared.
        SelfieRelation relation = new SelfieRelation(Integer.parseInt(mUserId));
        relation.setFriend();
        Api.getInstance().setRelationship(relation);
    }

    private void clickedEdit() {

        // The dialog starts from the current profile, and this fragment is its listener, so the
        // edits come back through onProfileUpdated.
        ProfileDialogFragment newFragment = ProfileDialogFragment.newInstance(mProfile, getActivity());
        newFragment.setListener(this);
        newFragment.show(getActivity().getFragmentManager(), null);

    }

    private void clickedTwitter() {

        // ACTION_VIEW on the profile's URI; startActivity throws ActivityNotFoundException if no
        // app handles it.
        Intent i = new Intent(Intent.ACTION_VIEW, mProfile.getTwitterUri());
        startActivity(i);

    }

    private void clickedBlog() {
        Intent i = new Intent(Intent.ACTION_VIEW, mProfile.getWebsiteUri());
        startActivity(i);
    }

    @Override
    public void onProfileUpdated(String displayName, String twitter, String url) {
        // Only the three edited fields change, so the counts and the avatar are not redrawn. The
        // save and the redraw both read the updated mProfile.
        mProfile.setDisplayName(displayName);
        mProfile.setTwitter(twitter);
        mProfile.setWebsite(url);

        saveProfileToApi();
        showProfileDetails();
    }

    private void setAvatar() {
        RequestCreator creator;
        if (mProfile.hasAvatar()) {
            // The avatar URL is requested for the image view's layout width.
            creator = PicassoTools.getPicasso(getActivity())
                    .load(mProfile.getAvatar(mProfileAvatar.getLayoutParams().width));
        }
        else {
            creator = PicassoTools.getPicasso(getActivity())
                    .load(R.drawable.ic_avatar_large);
        }

        // The large avatar shows while loading, the disconnected icon on failure, and either
        // result is cropped to a circle.
        creator.placeholder(R.drawable.ic_avatar_large)
               .error(R.drawable.ic_disconnected);

        creator.transform(new CircleTransformation());
        creator.into(mProfileAvatar);
    }

    private void loadProfileFromApi() {

        // The id stays 0 when parsing fails, and only positive ids are requested: "abc", "0" or
        // "-5" send nothing, while "42" fetches profile 42.
        long id = 0;
        try {
            id = Long.parseLong(mUserId);
        }
        catch (NumberFormatException e) {
            // invalid id
        }
        if (id > 0) {
            Api.getInstance().getProfile(id, mProfileListener, mProfileError);
        }

    }

    private void saveProfileToApi() {
        Api.getInstance().saveProfile(mProfile);
    }


    /**
     * An inner, non-static class, so each provider reads the enclosing fragment's mUserId at call
     * time.
     */
    public class Provider extends StreamFragment.Provider {

        Provider(Datastore datastore, String userId) {
            super(datastore);
        }

        @Override
        public void buildStreamUrl(Map<String, String> query) {
            query.put(QUERY_PARAM_USERID, mUserId);
        }

        @Override
        public String getId() {
            // Identifies the stream per user, for example "user:42".
            return "user:" + mUserId;
        }

        @Override
        public String getTitle(Context context) {
            String userId = mUserId;
            String myId = PreferenceUtil.getUserId(context);
            // When no own id is stored, myId is null, equals returns false, and the other-user
            // title is used.
            if (userId.equals(myId)) {
                return getTitleMySelfies(context, userId);
            }
            else {
                return getTitleOtherSelfies(context, userId);
            }
        }

        private String getTitleMySelfies(Context context, String userId) {
            return context.getString(R.string.actionbar_title_mine);
        }

        public String getUserId() {
            return mUserId;
        }

        private String getTitleOtherSelfies(Context context, String userId) {
            try {
                String displayName = getUserDisplayName(userId);
                return context.getString(R.string.actionbar_title_user, displayName);
            }
            catch (Datastore.ModelNotFound e) {
                return context.getString(R.string.actionbar_title_user_unknown);
            }
        }
    }

}
