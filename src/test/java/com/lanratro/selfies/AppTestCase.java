package com.lanratro.selfies;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.model.Selfie;
import com.lanratro.selfies.model.SelfieRelation;
import com.lanratro.selfies.stream.SelfiePreloader;
import com.lanratro.selfies.util.PicassoTools;
import com.lanratro.selfies.util.PreferenceUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ApiStandIn;

/**
 * Base of the app's tests: a fresh API stand-in, then the Selfies application on a device with a
 * Google account. Robolectric keeps static fields between tests, so the singletons a process
 * would start without are cleared before each application starts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestCase {
    protected static final String EMAIL = "ann@example.com";

    protected Context mContext;

    @Before
    public void startApp() throws Exception {
        ApiStandIn.start().reset();
        clear(Datastore.class, "sInstance");
        clear(SelfiePreloader.class, "sInstance");
        clear(SelfieRelation.class, "sCache");
        clear(PicassoTools.class, "sPicasso");
        clear(PicassoTools.class, "sCache");
        // Receivers of screens an earlier test left open stay registered with the old instance.
        clear(LocalBroadcastManager.class, "mInstance");
        mContext = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(mContext)).addAccount(new Account(EMAIL, "com.google"));
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper (and so Volley's answers) until the condition holds, for at most 20 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A new post's Selfie row with a JPEG file, as the camera saves it; returns its row id. */
    protected long selfieRow(String channel) throws Exception {
        File image = File.createTempFile("selfie", ".jpg", mContext.getCacheDir());
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Selfie selfie = Datastore.getInstance().create(Selfie.class);
        selfie.setRawImage(Uri.fromFile(image).toString());
        selfie.setChannel(channel);
        selfie.save();
        return selfie.getRowId();
    }

    /**
     * Signs up as the first-upload dialog does: the first selfie goes up with the display name and
     * the Google token, and the server's answer gives the user's identity. Returns the user id.
     */
    protected String signUp(String name, String channel) throws Exception {
        return signUp(name, EMAIL, channel);
    }

    /** Signs up as above, as the owner of another Google account. */
    protected String signUp(String name, String email, String channel) throws Exception {
        upload(PendingUpload.queue(Datastore.getInstance(), selfieRow(channel), name, "google-token:" + email));
        return PreferenceUtil.getUserId(mContext);
    }

    /** Hands a queued upload to Api, as the upload queue does, and waits until the server has it. */
    protected void upload(PendingUpload upload) throws Exception {
        final boolean[] done = new boolean[1];
        Api.getInstance().uploadSelfie(upload, new Api.UploadProgressListener() {
            @Override
            public void onUploadStarted(Selfie selfie) {
            }

            @Override
            public void onUploadComplete(Selfie selfie) {
                done[0] = true;
            }

            @Override
            public void onUploadFailed(Selfie selfie) {
                fail("Upload failed");
            }
        });
        await(() -> done[0]);
    }

    /** The visible texts under a view, "a|b|"; a list's rows each in brackets, as its adapter makes them. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                out.append("[").append(texts(list.getAdapter().getView(i, null, list))).append("]");
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append("|");
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Every view with the id under a view, itself included. */
    protected static List<View> find(View view, int id) {
        List<View> out = new ArrayList<>();
        if (view.getId() == id) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(find(((ViewGroup) view).getChildAt(i), id));
        }
        return out;
    }
}
