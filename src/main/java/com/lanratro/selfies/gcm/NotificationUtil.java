package com.lanratro.selfies.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.lanratro.selfies.util.PreferenceUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Play Services check and GCM registration. The registration id is cached in shared preferences
 * together with the app version code it was obtained for.
 */
public class NotificationUtil {
	public static final String TAG = "Selfies.Google";
	public static final String REGISTRATION_ID_PREFERENCE = "gcm.registration_id";
	public static final String REGISTRATION_APP_VERSION = "gcm.app_version";
	
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final boolean APP_ID_CONFIGURED = GCM_SENDER_ID != null;
	private static RegistrationTask sRegistrationTask;
	private static int sRetryCount = 0;	     

    /**
     * Delegates to NotificationService
     */
    public static void displayTestNotification(Context context) {
    	NotificationService.displayTestNotification(context);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK and,
     * if it does, check the GCM registration.
     */
    public static boolean checkPlayServices(Context context, RegistrationListener listener) {
    	boolean supported = false;
    	
    	// verify that the sender ID is available in the build
    	if (APP_ID_CONFIGURED) {
	        // Registration only starts when Play Services are available. The return value tells
	        // the caller whether push is supported.
	        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	        if (resultCode == ConnectionResult.SUCCESS) {
	        	supported = true;
	        	checkRegistration(context, listener);
	        }
    	}

        return supported;
    }
    
    /**
     * Get the last-known registration value and verify we should still use it with the current application
     */
    protected static void checkRegistration(Context context, RegistrationListener listener) {
    	final SharedPreferences prefs = PreferenceUtil.getSharedPreferences(context);
        String registrationId = prefs.getString(REGISTRATION_ID_PREFERENCE, "");
        // The MIN_VALUE default differs from any real version code, so the first run always
        // registers.
        int registeredVersion = prefs.getInt(REGISTRATION_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getCurrentVersion(context);

        // The version is stored before registration succeeds, and the old id is removed. If
        // registration then fails, the id stays empty, so the next check still re-registers.
        if (currentVersion != registeredVersion || registrationId.isEmpty()) {
        	// re-register based on new package version
        	prefs.edit().putInt(REGISTRATION_APP_VERSION, currentVersion).remove(REGISTRATION_ID_PREFERENCE).commit();
        	
        	// This listener runs only after a successful registration. On failure neither it nor
        	// the caller's listener is called.
        	NotificationUtil.requestNewRegistration(context, new RegistrationListener() {
        		@Override
				public void onReceiveRegistrationId(String regId) {
        			// save the new registration to the preferences
        			prefs.edit().putString(REGISTRATION_ID_PREFERENCE, regId).commit();

			        if (listener != null) {
			        	listener.onReceiveRegistrationId(regId);
			        }
				}
        	});
        } else {
	        if (listener != null) {
	        	listener.onReceiveRegistrationId(registrationId);
	        }
        }
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    protected static int getCurrentVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The version code changes with each release, which makes checkRegistration request a
            // fresh registration id.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }
    
    public interface RegistrationListener {
    	void onReceiveRegistrationId(String registrationId);
    }
    
	protected static void requestNewRegistration(Context context, RegistrationListener listener) {
    	// Only one registration task exists at a time. While one is pending, further requests and
    	// their listeners are dropped.
    	if (sRegistrationTask == null) {
    		PreferenceUtil.getSharedPreferences(context);
	    	sRegistrationTask = new RegistrationTask(context, listener);
	    	sRegistrationTask.schedule();
    	}
    }
	
	/**
	 * Posted to the main handler as a Runnable, so that the AsyncTask is executed on the main
	 * thread once the delay has passed.
	 */
	private static class RegistrationTask extends AsyncTask<Void, Void, String> implements Runnable {
		private final RegistrationListener mListener;
		private final Context mContext;
		
		RegistrationTask(Context context, RegistrationListener listener) {
			mContext = context;
			mListener = listener;
		}
	
	    @Override
	    public String doInBackground(Void... v) {
	        String regid = null;
	        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
	    	
	    	try {
                regid = gcm.register(GCM_SENDER_ID);
	        	
	        	// Clearing the task lets the next request start a new one. The retry count goes
	        	// back to 0, so the next delay is zero.
	        	sRetryCount = 0;
	        	sRegistrationTask = null;
	        	
	        } catch (IOException ex) {
	        	// reset for retry
	        	sRegistrationTask = null;
	        	
	        	// back-off before retrying
	    		sRetryCount++;
	        }

	        // regid stays null on failure, so onPostExecute skips the listener.
	        return regid;
	    }
	    
	    @Override
	    public void onPostExecute(String regid) {
	    	if (regid != null) {
		        if (mListener != null) {
		        	mListener.onReceiveRegistrationId(regid);
		        }
	    	}
	    }
	    
		@Override
		public void run() {
			// doInBackground ignores its parameters.
			final Void[] nulls=  new Void[] { null, null, null };
			execute(nulls);
		}
		
		protected void schedule() {
			Handler mainHandler = new Handler(mContext.getMainLooper());
			mainHandler.postDelayed(this, calculateDelay());
		}
		
		/**
		 * Linear back-off. A count of 0 gives no delay, one failure gives 1500 ms and two give
		 * 3000 ms. The delay is capped at 10000 ms from the seventh failure on (7 × 1500 = 10500).
		 */
		protected long calculateDelay() {
			long delay = 1500L * sRetryCount;
			
			// no more than 10 seconds between retries
			if (delay > 10 * 1000) {
				delay = 10 * 1000;
			}
			
			return delay;
		}
	}
}
