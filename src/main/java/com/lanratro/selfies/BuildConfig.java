package com.lanratro.selfies;

public final class BuildConfig {

    public final static AppType APP_TYPE = new GooglePlayAppType();
    public final static String VERSION_NAME = "0.9.8";
    public final static String BUILD_NAME = "0.9.8";
    public final static int VERSION_CODE = 68;
    @Deprecated
    public final static String PACKAGE_NAME = "com.lanratro.selfies";
    public final static String APPLICATION_ID = "com.lanratro.selfies";
    public final static String FLAVOR = "googleplay";
    public final static String BUILD_TYPE = "release";
    public final static String BUILD_HASH = "97edf0e";
    public final static boolean DEBUG = false;

    public final static String GCM_APP_ID = "YOUR_GCM_APP_ID";
    public final static String SELFIES_NO_USER_TOKEN = "YOUR_NO_USER_TOKEN";

    public final static String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";

    public final static String GRAVATAR_OAUTH_APP_ID = "YOUR_GRAVATAR_OAUTH_APP_ID";
    public final static String GRAVATAR_OAUTH_APP_SECRET = "YOUR_GRAVATAR_OAUTH_APP_SECRET";
}
