package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Selfies API server: HTTPS on port 443 of 127.0.0.1 (or of the address in
 * -Dselfies.api.address) for the four API host names (routed by path alone), serving every
 * endpoint the app's api/ request classes call from real in-memory storage: users with bearer
 * tokens, threads and reactions, uploaded images, likes, relations, profiles, e-mail hashes and
 * read counts. It runs in the app's own JVM (tests and the start command); the build makes its
 * key store and points the four names at this machine.
 * <p>
 * Ids follow the app's thread scheme: a new post is thread N, its image N+1 with parent N, and
 * each reaction a later id with parent N. A thread reports its original image's picture and
 * caption and the likes of all its images.
 */
public class ApiStandIn {
    public static final String TAG = "Selfies.ApiStandIn";
    /** Images are served back from here; the app appends "?size=N", which is ignored. */
    private static final String IMAGE_URL = "https://api.photos.example/v1/image/";
    private static final String IMAGE_PATH = "/v1/image/";
    /** The Google Play services stand-in's token names the account: "google-token:name". */
    private static final String GOOGLE_TOKEN_PREFIX = "google-token:";
    private static final String FRIEND = "friend";
    private static final String BLOCK = "block";
    private static final Logger sLog = Logger.getLogger(TAG);

    private static ApiStandIn sInstance;

    private HttpsServer mServer;

    // Storage, guarded by this.
    private final Map<Integer, User> mUsers = new LinkedHashMap<Integer, User>();
    /** Threads, originals and reactions by id, in id order. */
    private final Map<Integer, Selfie> mSelfies = new LinkedHashMap<Integer, Selfie>();
    /** Image id to (user id to the like's time in seconds), in the order liked. */
    private final Map<Integer, Map<Integer, Long>> mLikes = new HashMap<Integer, Map<Integer, Long>>();
    /** User id to (other user id to "friend" or "block"). */
    private final Map<Integer, Map<Integer, String>> mRelations = new HashMap<Integer, Map<Integer, String>>();
    /** Upload nonce to the reply it got, so a retried upload makes no second selfie. */
    private final Map<String, String> mUploads = new HashMap<String, String>();
    private long mSelfieReads;
    private long mReactionReads;
    private int mNextUserId = 1;
    private int mNextSelfieId = 1;
    private long mLastTime;

    private static final class User {
        int mId;
        String mToken = UUID.randomUUID().toString();
        String mGoogleToken;
        String mDisplayName = "";
        String mEmail = "";
        String mTwitter = "";
        String mWebsite = "";
        String mGcmId;
    }

    /** A thread (mParentId 0, no image) or an image in one (an original or a reaction). */
    private static final class Selfie {
        int mId;
        int mParentId;
        int mUserId;
        String mCaption = "";
        String mChannel = "";
        byte[] mImage;
        boolean mDeleted;
        long mUpdatedAt;
    }

    /** An answer other than 200, sent as {"error": message}. */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int mStatus;

        Failure(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    /**
     * Starts the server once per JVM, on daemon threads, and returns it. The key store comes from
     * the system property selfies.api.keystore (PKCS12, password "stand-in", alias "api").
     */
    public static synchronized ApiStandIn start() {
        if (sInstance == null) {
            ApiStandIn standIn = new ApiStandIn();
            try {
                standIn.listen();
            } catch (Exception e) {
                throw new IllegalStateException("The API stand-in could not start on port 443", e);
            }
            sInstance = standIn;
        }
        return sInstance;
    }

    /** Clears all storage (users, selfies, likes, relations, uploads, read counts). */
    public synchronized void reset() {
        mUsers.clear();
        mSelfies.clear();
        mLikes.clear();
        mRelations.clear();
        mUploads.clear();
        mSelfieReads = 0;
        mReactionReads = 0;
        mNextUserId = 1;
        mNextSelfieId = 1;
    }

    /** Runs the stand-in alone, e.g. to try it with curl, until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println(TAG + ": listening on port 443");
        Thread.sleep(Long.MAX_VALUE);
    }

    private void listen() throws IOException, GeneralSecurityException, InterruptedException {
        String path = System.getProperty("selfies.api.keystore");
        if (path == null) {
            throw new IllegalStateException("-Dselfies.api.keystore is not set (the build makes the key store)");
        }
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            keys.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // The first TLS provider: under Robolectric that is Conscrypt, which it puts before the
        // JDK's (whose EC set-up then fails), so the server must not ask for SunJSSE by name.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        mServer = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName(System.getProperty("selfies.api.address", "127.0.0.1")), 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }));
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(mServer::start, TAG);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Wire.Request request = Wire.read(exchange);
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(IMAGE_PATH)) {
                send(exchange, 200, "image/jpeg", image(path));
            } else {
                JSONObject reply;
                synchronized (this) {
                    reply = route(exchange.getRequestMethod() + " " + path, request);
                }
                sendJson(exchange, 200, reply);
            }
        } catch (Failure failure) {
            sendJson(exchange, failure.mStatus, error(failure.getMessage()));
        } catch (Exception e) {
            sLog.log(Level.WARNING, "Request failed: " + exchange.getRequestURI(), e);
            sendJson(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(String call, Wire.Request request) throws Failure, JSONException {
        switch (call) {
            case "GET /v1/stream":
                return stream(request, null);
            case "POST /v1/friend-stream":
                return stream(request, caller(request));
            case "GET /v1/get-image":
                return entry("image", thread(find(intParam(request, "image_id"))));
            case "GET /v1/get-image-likes":
                return likers(find(intParam(request, "image_id")));
            case "GET /v1/get-selfie-user":
                return new JSONObject().put("entry", identity(caller(request), false));
            case "POST /v1/get-selfie-user":
                return restore(request.get("google_token"));
            case "GET /v1/get-selfie-profile":
                return profile(intParam(request, "user_id"), bearer(request));
            case "POST /v1/save-selfie-profile":
                return saveProfile(caller(request), request);
            case "POST /v1/update-selfie-user":
                return updateUser(caller(request), request);
            case "POST /v1/add-user-relation":
                return setRelation(caller(request), intParam(request, "relation_user_id"),
                        request.get("relation_type"));
            case "POST /v1/delete-user-relation":
                return setRelation(caller(request), intParam(request, "relation_user_id"), null);
            case "POST /v1/like-image":
                return like(caller(request), find(intParam(request, "selfie_image_id")), true);
            case "POST /v1/unlike-image":
                return like(caller(request), find(intParam(request, "selfie_image_id")), false);
            case "POST /v1/delete-user-image":
                return delete(caller(request), find(intParam(request, "selfie_image_id")));
            case "POST /v1/read-count":
                mSelfieReads += intParam(request, "selfie_count");
                mReactionReads += intParam(request, "reaction_count");
                return new JSONObject().put("status", "ok")
                        .put("selfie_count", mSelfieReads).put("reaction_count", mReactionReads);
            case "POST /v1/emails":
                return emails(caller(request), request.getAll("email[]"));
            case "POST /v1/upload-image-user":
                return upload(request, caller(request));
            case "POST /v1/new-selfie-user":
                return upload(request, null);
            default:
                throw new Failure(404, "No such endpoint: " + call);
        }
    }

    // Users

    /** The user whose bearer token the request carries, or null when it carries none it knows. */
    private User bearer(Wire.Request request) {
        String header = request.mAuthorization;
        if (header != null && header.startsWith("Bearer ")) {
            String token = header.substring("Bearer ".length()).trim();
            for (User user : mUsers.values()) {
                if (user.mToken.equals(token)) {
                    return user;
                }
            }
        }
        return null;
    }

    private User caller(Wire.Request request) throws Failure {
        User user = bearer(request);
        if (user == null) {
            throw new Failure(401, request.mAuthorization == null
                    ? "Missing bearer token" : "Unknown bearer token");
        }
        return user;
    }

    private User user(int id) throws Failure {
        User user = mUsers.get(id);
        if (user == null) {
            throw new Failure(404, "No such user: " + id);
        }
        return user;
    }

    private User findByGoogleToken(String googleToken) {
        String email = emailOf(googleToken);
        for (User user : mUsers.values()) {
            if (googleToken.equals(user.mGoogleToken) || (!email.isEmpty() && email.equalsIgnoreCase(user.mEmail))) {
                return user;
            }
        }
        return null;
    }

    private static String emailOf(String googleToken) {
        return googleToken.startsWith(GOOGLE_TOKEN_PREFIX)
                ? googleToken.substring(GOOGLE_TOKEN_PREFIX.length()) : "";
    }

    private JSONObject restore(String googleToken) throws Failure, JSONException {
        User user = googleToken == null ? null : findByGoogleToken(googleToken);
        if (user == null) {
            throw new Failure(404, "No user for this Google account");
        }
        return new JSONObject().put("entry", identity(user, true));
    }

    /** {"user_token", "user": {...}, "user_image": {...}}; the image only if the user has one. */
    private JSONObject identity(User user, boolean withToken) throws JSONException {
        JSONObject entry = new JSONObject();
        if (withToken) {
            entry.put("user_token", user.mToken);
        }
        entry.put("user", new JSONObject().put("selfie_user_id", user.mId)
                .put("display_name", user.mDisplayName).put("email", user.mEmail));
        Selfie latest = latestImage(user);
        if (latest != null) {
            entry.put("user_image", new JSONObject().put("image_url", imageUrl(latest))
                    .put("selfie_image_id", latest.mId));
        }
        return entry;
    }

    private JSONObject updateUser(User user, Wire.Request request) throws JSONException {
        if (request.get("display_name") != null) {
            user.mDisplayName = request.get("display_name");
        }
        String googleToken = request.get("google_token");
        if (googleToken != null) {
            user.mGoogleToken = googleToken;
            if (!emailOf(googleToken).isEmpty()) {
                user.mEmail = emailOf(googleToken);
            }
        }
        if (request.get("gcm_registration_id") != null) {
            user.mGcmId = request.get("gcm_registration_id");
        }
        return ok();
    }

    private JSONObject saveProfile(User user, Wire.Request request) throws JSONException {
        // The app leaves out a field it has no value for, so a missing field clears it.
        user.mTwitter = request.get("twitter") == null ? "" : request.get("twitter");
        user.mWebsite = request.get("website") == null ? "" : request.get("website");
        return ok();
    }

    private JSONObject profile(int userId, User caller) throws Failure, JSONException {
        User user = user(userId);
        int selfies = 0;
        int likes = 0;
        for (Selfie selfie : mSelfies.values()) {
            if (selfie.mUserId == user.mId && selfie.mImage != null && !selfie.mDeleted) {
                selfies++;
                likes += likesOf(selfie.mId).size();
            }
        }
        Selfie latest = latestImage(user);
        JSONObject entry = new JSONObject().put("profile", new JSONObject()
                .put("display_name", user.mDisplayName)
                .put("selfie_count", selfies)
                .put("likes_count", likes)
                .put("twitter", user.mTwitter)
                .put("website", user.mWebsite)
                .put("avatar", latest == null ? "" : imageUrl(latest)));
        String relation = caller == null ? null : relation(caller.mId, user.mId);
        if (relation != null) {
            entry.put("relation", new JSONObject().put("relation_type", relation));
        }
        return new JSONObject().put("entry", entry);
    }

    // Relations

    private String relation(int from, int to) {
        Map<Integer, String> relations = mRelations.get(from);
        return relations == null ? null : relations.get(to);
    }

    /** Sets "friend" or "block"; anything else (null, "") removes the relation. */
    private JSONObject setRelation(User user, int otherId, String type) throws Failure, JSONException {
        user(otherId);
        Map<Integer, String> relations = mRelations.computeIfAbsent(user.mId, id -> new HashMap<Integer, String>());
        if (FRIEND.equals(type) || BLOCK.equals(type)) {
            relations.put(otherId, type);
        } else {
            relations.remove(otherId);
        }
        return ok();
    }

    /** Makes friends of the users whose e-mail hash is in hashes; a block stays a block. */
    private JSONObject emails(User user, List<String> hashes) throws Failure, JSONException {
        int matched = 0;
        for (User other : mUsers.values()) {
            if (other != user && !other.mEmail.isEmpty() && hashes.contains(emailHash(other.mEmail))) {
                matched++;
                if (relation(user.mId, other.mId) == null) {
                    setRelation(user, other.mId, FRIEND);
                }
            }
        }
        return ok().put("matched", matched);
    }

    /** Hex sha256 of "mailto://" + the lower-cased address, as EmailUploadRequest sends it. */
    private static String emailHash(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("mailto://" + email.toLowerCase()).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // Selfies

    private Selfie find(int id) throws Failure {
        Selfie selfie = mSelfies.get(id);
        if (selfie == null) {
            throw new Failure(404, "No such image: " + id);
        }
        return selfie;
    }

    private Selfie threadOf(Selfie selfie) {
        return selfie.mParentId == 0 ? selfie : mSelfies.get(selfie.mParentId);
    }

    private List<Selfie> imagesOf(Selfie thread) {
        List<Selfie> images = new ArrayList<Selfie>();
        for (Selfie selfie : mSelfies.values()) {
            if (selfie.mParentId == thread.mId) {
                images.add(selfie);
            }
        }
        return images;
    }

    private Selfie latestImage(User user) {
        Selfie latest = null;
        for (Selfie selfie : mSelfies.values()) {
            if (selfie.mUserId == user.mId && selfie.mImage != null && !selfie.mDeleted) {
                latest = selfie;
            }
        }
        return latest;
    }

    private Map<Integer, Long> likesOf(int imageId) {
        return mLikes.computeIfAbsent(imageId, id -> new LinkedHashMap<Integer, Long>());
    }

    /** The likes of one image, or of a thread and all its images. */
    private int likesTotal(Selfie selfie) {
        int total = likesOf(selfie.mId).size();
        if (selfie.mParentId == 0) {
            for (Selfie image : imagesOf(selfie)) {
                total += likesOf(image.mId).size();
            }
        }
        return total;
    }

    /** A change's time in seconds. Each change gets its own second, so time paging is exact. */
    private long tick() {
        mLastTime = Math.max(System.currentTimeMillis() / 1000, mLastTime + 1);
        return mLastTime;
    }

    private static String imageUrl(Selfie image) {
        return IMAGE_URL + image.mId + ".jpg";
    }

    /** The stream fields of one selfie; a thread shows its original (id + 1). */
    private JSONObject selfieJson(Selfie selfie) throws JSONException {
        Selfie shown = selfie.mImage != null ? selfie : mSelfies.get(selfie.mId + 1);
        return new JSONObject()
                .put("selfie_image_id", String.valueOf(selfie.mId))
                .put("selfie_user_id", String.valueOf(selfie.mUserId))
                .put("parent_id", String.valueOf(selfie.mParentId))
                .put("caption", shown.mCaption)
                .put("channel_name", selfie.mChannel)
                .put("display_name", mUsers.get(selfie.mUserId).mDisplayName)
                .put("image_url", imageUrl(shown))
                .put("likes_total", likesTotal(selfie))
                .put("is_deleted", selfie.mDeleted)
                .put("updated_at", selfie.mUpdatedAt);
    }

    /** A stream item: the thread's fields and its images as "recaptions", the original first. */
    private JSONObject thread(Selfie selfie) throws JSONException {
        Selfie thread = threadOf(selfie);
        JSONArray recaptions = new JSONArray();
        for (Selfie image : imagesOf(thread)) {
            recaptions.put(selfieJson(image));
        }
        return selfieJson(thread).put("recaptions", recaptions);
    }

    private JSONObject stream(Wire.Request request, final User friendsOf) throws Failure, JSONException {
        int limit = request.get("limit") == null ? 10 : intParam(request, "limit");
        Long newer = request.get("time_newer_than") == null ? null : longParam(request, "time_newer_than");
        Long older = request.get("time_older_than") == null ? null : longParam(request, "time_older_than");
        String channel = request.get("channel");
        // The friend stream's user_id is the caller; the plain stream's is the profile shown.
        String userId = friendsOf == null ? request.get("user_id") : null;

        List<Selfie> threads = new ArrayList<Selfie>();
        for (Selfie selfie : mSelfies.values()) {
            if (selfie.mParentId != 0
                    || (newer != null && selfie.mUpdatedAt <= newer)
                    || (older != null && selfie.mUpdatedAt >= older)
                    || (channel != null && !channel.equalsIgnoreCase(selfie.mChannel))
                    || (userId != null && !userId.equals(String.valueOf(selfie.mUserId)))
                    || (friendsOf != null && !FRIEND.equals(relation(friendsOf.mId, selfie.mUserId)))) {
                continue;
            }
            threads.add(selfie);
        }
        final boolean popular = "popular".equals(request.get("type"));
        Collections.sort(threads, (a, b) -> {
            int byLikes = popular ? Integer.compare(likesTotal(b), likesTotal(a)) : 0;
            return byLikes != 0 ? byLikes : Long.compare(b.mUpdatedAt, a.mUpdatedAt);
        });

        JSONArray stream = new JSONArray();
        for (Selfie thread : threads.subList(0, Math.min(Math.max(limit, 0), threads.size()))) {
            stream.put(thread(thread));
        }
        return entry("stream", stream);
    }

    private JSONObject likers(Selfie selfie) throws JSONException {
        JSONArray likes = new JSONArray();
        for (Map.Entry<Integer, Long> like : likesOf(selfie.mId).entrySet()) {
            User user = mUsers.get(like.getKey());
            JSONObject liker = new JSONObject().put("display_name", user.mDisplayName)
                    .put("dt_liked", like.getValue()).put("selfie_user_id", user.mId);
            Selfie latest = latestImage(user);
            if (latest != null) {
                liker.put("user_image_url", imageUrl(latest));
            }
            likes.put(liker);
        }
        return entry("likes", likes);
    }

    private JSONObject like(User user, Selfie selfie, boolean like) throws JSONException {
        long now = tick();
        if (like) {
            if (!likesOf(selfie.mId).containsKey(user.mId)) {
                likesOf(selfie.mId).put(user.mId, now);
            }
        } else {
            likesOf(selfie.mId).remove(user.mId);
        }
        // Only the thread's time moves: the app orders a thread's images by their own times, the
        // original first (api.md §3).
        threadOf(selfie).mUpdatedAt = now;
        return ok().put("likes_total", likesTotal(selfie));
    }

    /** Deletes an image or (given a thread or its original) a whole thread. */
    private JSONObject delete(User user, Selfie selfie) throws Failure, JSONException {
        Selfie thread = threadOf(selfie);
        if (selfie.mId == thread.mId + 1) {
            selfie = thread;
        }
        if (selfie.mUserId != user.mId && thread.mUserId != user.mId) {
            throw new Failure(403, "Only the owner of the selfie or of its thread may delete it");
        }
        long now = tick();
        selfie.mDeleted = true;
        selfie.mUpdatedAt = now;
        thread.mUpdatedAt = now;
        if (selfie == thread) {
            for (Selfie image : imagesOf(thread)) {
                image.mDeleted = true;
                image.mUpdatedAt = now;
            }
        }
        return ok();
    }

    /**
     * A new post (no parent_id) or a reaction to the thread holding parent_id, by the caller or,
     * without one, by the user the Google token names (made here on a first selfie). A nonce seen
     * before gets the same reply again.
     */
    private JSONObject upload(Wire.Request request, User caller) throws Failure, JSONException {
        String nonce = request.get("nonce");
        if (nonce != null && mUploads.containsKey(nonce)) {
            return new JSONObject(mUploads.get(nonce));
        }
        if (request.mImage == null) {
            throw new Failure(400, "Missing image part");
        }
        Selfie parent = null;
        String parentId = request.get("parent_id");
        if (parentId != null && !parentId.isEmpty() && intParam(request, "parent_id") > 0) {
            parent = threadOf(find(intParam(request, "parent_id")));
        }

        User user = caller;
        if (user == null) {
            String googleToken = request.get("google_token");
            if (googleToken == null || googleToken.isEmpty()) {
                throw new Failure(400, "Missing google_token");
            }
            user = findByGoogleToken(googleToken);
            if (user == null) {
                user = new User();
                user.mId = mNextUserId++;
                user.mGoogleToken = googleToken;
                user.mEmail = emailOf(googleToken);
                mUsers.put(user.mId, user);
            }
            if (request.get("display_name") != null) {
                user.mDisplayName = request.get("display_name");
            }
        }

        long now = tick();
        String channel = request.get("channel_name");
        if (parent == null) {
            parent = add(0, user, channel, "", null, now);
        } else {
            if (channel == null) {
                channel = parent.mChannel;
            }
            parent.mUpdatedAt = now;
        }
        Selfie image = add(parent.mId, user, channel, request.get("caption"), request.mImage, now);

        JSONObject entry = caller == null ? identity(user, true) : new JSONObject();
        JSONObject reply = new JSONObject().put("entry", entry.put("image", selfieJson(image)));
        if (nonce != null) {
            mUploads.put(nonce, reply.toString());
        }
        return reply;
    }

    private Selfie add(int parentId, User user, String channel, String caption, byte[] image, long now) {
        Selfie selfie = new Selfie();
        selfie.mId = mNextSelfieId++;
        selfie.mParentId = parentId;
        selfie.mUserId = user.mId;
        selfie.mChannel = channel == null ? "" : channel;
        selfie.mCaption = caption == null ? "" : caption;
        selfie.mImage = image;
        selfie.mUpdatedAt = now;
        mSelfies.put(selfie.mId, selfie);
        return selfie;
    }

    private synchronized byte[] image(String path) throws Failure {
        String name = path.substring(IMAGE_PATH.length());
        int dot = name.indexOf('.');
        Selfie selfie;
        try {
            selfie = mSelfies.get(Integer.parseInt(dot < 0 ? name : name.substring(0, dot)));
        } catch (NumberFormatException e) {
            selfie = null;
        }
        if (selfie == null || selfie.mImage == null) {
            throw new Failure(404, "No such image: " + name);
        }
        return selfie.mImage;
    }

    // Wire helpers

    private static int intParam(Wire.Request request, String key) throws Failure {
        return (int) longParam(request, key);
    }

    private static long longParam(Wire.Request request, String key) throws Failure {
        String value = request.get(key);
        try {
            return Long.parseLong(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "Missing or bad " + key + ": " + value);
        }
    }

    private static JSONObject entry(String key, Object value) throws JSONException {
        return new JSONObject().put("entry", new JSONObject().put(key, value));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String message) {
        return new JSONObject(Collections.singletonMap("error", message));
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** No cache headers, since Volley would cache GETs that carry them. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
