/*
 * Plain stand-in for the ad server of the bundled ad library under com/igaworks (not the real server): a small HTTP
 * server on 127.0.0.1 that answers the calls the library sends (JSON POSTs, matched by the last part of the path:
 * videolist, joinvideocampaign, completerewardvideocampaign, action, clientpendingreward, clientcompletereward,
 * offerwall, cscampaign, addcs, campaignhistory, pluslockgauge) from its own state, and serves placeholder files
 * (PNG images for any *.png path, a few bytes for /video/, an empty answer for /impression/).
 * A user is known by usn (or, without one, by adid). Each video in a user's list carries an auth token of that user;
 * joining it gives a play token, and completing the play token records a participation: it shows in the user's
 * history and gauge, leaves the user's video list, and becomes a pending client reward item.
 * The library is pointed at it by start(): it sets the system property igaworks.adpopcorn.server to
 * "http://127.0.0.1:<port>" and, because AppConfig reads that property once per class loader, the setting
 * AppConfig.serverBaseUrl too. It never sends IsTest:true.
 */
package adserver;

import com.igaworks.adpopcorn.cores.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.PlaceholderImage;

/**
 * Runs a local HttpServer whose single context sends every request through handle, which records
 * it in calls and, for a POST, parses the body and dispatches on the path's last segment through
 * answer while holding the instance's lock. Per-user records and issued tokens sit in plain maps
 * that the request threads and the synchronized test helpers (participate, history, actions,
 * inquiries) reach only under that lock. The video flow moves through tokens: videoList mints a
 * list token per unwatched video, join trades one for a play token, and complete turns that into a
 * completed key, a history entry and a pending reward item. Offers, CS categories and videos are
 * built once by fill inside start, so instances are only usable through start.
 */
public class AdServer {
    /**
     * Codes go in ResultCode of a JSON reply; OK only appears with Result:true and the others only
     * with Result:false.
     */
    public static final int OK = 1;
    public static final int INVALID_CAMPAIGN = 999;
    public static final int ALREADY_COMPLETED = 2000;
    public static final int NO_VIDEO = 5000;
    public static final int INVALID_REQUEST = 100;
    /**
     * Offers per offerwall page: the five offers from fill give two pages, o-1..o-3 and o-4..o-5.
     */
    public static final int PAGE_SIZE = 3;
    /**
     * Sent back as HashKey in every clientpendingreward reply.
     */
    public static final String HASH_KEY = "standin-hash-key";

    /** One request as it arrived: for a POST the last part of its path and its JSON body, for a GET its path. */
    public static class Call {
        /**
         * For a GET this is the whole path (such as /img/o-1.png), so calls(name) must be given
         * that full path to find it.
         */
        public final String name;
        /**
         * Never null: GETs and POSTs with a blank body get an empty JSONObject.
         */
        public final JSONObject body;

        Call(String name, JSONObject body) {
            this.name = name;
            this.body = body;
        }
    }

    /** Every request, in order of arrival. */
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /** Set to a non-zero code to make every JSON reply Result:false with that code and forcedErrorMsg. */
    public volatile int forcedErrorCode;
    public volatile String forcedErrorMsg = "Server error";

    private final List<String[]> videos = new ArrayList<>();
    private final List<JSONObject> offers = new ArrayList<>();
    private final List<JSONObject> csCategories = new ArrayList<>();
    /**
     * Keyed by usn, or by adid when usn is empty; a request carrying neither is keyed by the empty
     * string.
     */
    private final Map<String, User> users = new HashMap<>();
    /** token -> {user key, video key, "list" or "play"} */
    private final Map<String, String[]> tokens = new HashMap<>();
    private final List<JSONObject> inquiries = new ArrayList<>();
    /**
     * One counter for both kinds, so tokens are unique across users and kinds: list-1, list-2,
     * then play-3.
     */
    private int nextToken = 1;
    private HttpServer server;
    private String base;

    /**
     * history is kept newest first, completed holds video keys, and pendingItems maps "item-" plus
     * the play token to the reward text.
     */
    static class User {
        final List<JSONObject> history = new ArrayList<>();
        final Set<String> completed = new LinkedHashSet<>();
        final Map<String, String> pendingItems = new HashMap<>();
        final List<JSONObject> actions = new ArrayList<>();
    }

    public static AdServer start() throws IOException {
        AdServer stand = new AdServer();
        // Port 0 lets the system pick a free port, which base then reads back.
        stand.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stand.base = "http://127.0.0.1:" + stand.server.getAddress().getPort();
        // Runs after base is set because offer and CS URLs embed it, and before server.start so no
        // request sees the lists half built.
        stand.fill();
        stand.server.createContext("/", stand::handle);
        stand.server.start();
        System.setProperty("igaworks.adpopcorn.server", stand.base);
        AppConfig.serverBaseUrl = stand.base;
        return stand;
    }

    public void stop() {
        // Stops at once without waiting for open exchanges; the system property and
        // AppConfig.serverBaseUrl keep pointing at this base.
        server.stop(0);
    }

    public String getBase() {
        return base;
    }

    /** The calls with this name. */
    public List<Call> calls(String name) {
        List<Call> out = new ArrayList<>();
        for (Call call : calls)
            if (call.name.equals(name))
                out.add(call);
        return out;
    }

    /** Records a participation as a completed video does: for tests that start from a user's history. */
    public synchronized void participate(String userKey, String videoKey) throws JSONException {
        // Mints a play token directly, skipping videolist and join; if the user already completed
        // the video the ALREADY_COMPLETED reply is simply discarded.
        complete(token(userKey, videoKey, "play"));
    }

    /** The inquiries addcs accepted. */
    public synchronized List<JSONObject> inquiries() {
        return new ArrayList<>(inquiries);
    }

    /** The history entries of a user (by usn, or adid without one). */
    public synchronized List<JSONObject> history(String userKey) {
        // Unlike user(key), an unknown key here gives an empty list without creating a user.
        User user = users.get(userKey);
        return user == null ? new ArrayList<>() : new ArrayList<>(user.history);
    }

    /** The action types a user's action uploads carried. */
    public synchronized List<String> actions(String userKey) {
        List<String> out = new ArrayList<>();
        User user = users.get(userKey);
        if (user != null)
            for (JSONObject action : user.actions)
                out.add(action.optString("action_type"));
        return out;
    }

    private void fill() {
        // key, title, description, reward, ADType (1 = install app)
        videos.add(new String[] {"v-100", "Puzzle Garden", "Grow a garden of puzzles", "50 coins", "1"});
        videos.add(new String[] {"v-200", "Sky Racer", "Race above the clouds", "30 coins", "2"});
        // The numbers are PartiTypeCode and BadgeTypeCode; only o-4 gets a TargetPackageName
        // array.
        offers.add(offer("o-1", "Install Farm Days", "100 coins", 1, 1, null));
        offers.add(offer("o-2", "Run Music Box", "20 coins", 7, 2, null));
        offers.add(offer("o-3", "Watch Sky Racer", "10 coins", 16, 0, null));
        offers.add(offer("o-4", "Only for Card Kingdom players", "80 coins", 1, 0, "com.example.cardkingdom"));
        offers.add(offer("o-5", "Join Book Club", "40 coins", 23, 3, null));
        // CSTypeCode 2 is the only type addInquiry treats as a form that also needs name and
        // phone.
        csCategories.add(cs("cs-1", "Reward not received", 1, ""));
        csCategories.add(cs("cs-2", "Purchase offer", 2, ""));
        csCategories.add(cs("cs-3", "Advertiser help page", 3, base + "/help/advertiser"));
        csCategories.add(cs("cs-4", "Write to the advertiser", 4, "help@advertiser.example"));
    }

    private JSONObject offer(String key, String title, String reward, int type, int badge, String target) {
        JSONObject offer = new JSONObject();
        try {
            offer.put("Key", key);
            offer.put("Auth", "offer-" + key);
            offer.put("Title", title);
            offer.put("Desc", title);
            offer.put("Reward", reward);
            offer.put("PartiTypeCode", type);
            offer.put("BadgeTypeCode", badge);
            offer.put("IconImgURL", base + "/img/" + key + ".png");
            // Dashes are dropped, so o-1 becomes com.example.o1.
            offer.put("PackageName", "com.example." + key.replace("-", ""));
            offer.put("IsChoiceOffer", false);
            offer.put("IsOverseaOffer", false);
            offer.put("IsSpecialOffer", false);
            offer.put("UseRedirectURL", true);
            offer.put("RedirectURL", base + "/landing/" + key);
            if (target != null)
                offer.put("TargetPackageName", new JSONArray().put(target));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return offer;
    }

    private static JSONObject cs(String auth, String title, int type, String source) {
        try {
            return new JSONObject().put("Auth", auth).put("Title", title).put("CSTypeCode", type).put("CSSource", source);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Text after the last slash; a path ending in a slash gives an empty name, which answer
        // rejects as an unknown call.
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Malformed JSON throws here, before calls.add, so such a request is answered 400
                // and never recorded.
                JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                calls.add(new Call(name, body));
                String reply;
                synchronized (this) {
                    // A forced error skips answer entirely, so no user or token state changes, yet
                    // the call is still recorded above.
                    reply = forcedErrorCode != 0 ? result(false, forcedErrorCode, forcedErrorMsg).toString() : answer(name, body);
                }
                out = reply.getBytes(StandardCharsets.UTF_8);
            } else {
                calls.add(new Call(path, new JSONObject()));
                // Checked before the /video/ prefix, so /video/x.png gets an image; lowercasing
                // also matches .PNG.
                if (path.toLowerCase().endsWith(".png")) {
                    out = PlaceholderImage.png(48, 48, 0x1DB7FF);
                    type = "image/png";
                } else if (path.startsWith("/video/")) {
                    out = "placeholder video".getBytes(StandardCharsets.US_ASCII);
                    type = "video/mp4";
                } else {
                    out = new byte[0];
                    type = "text/plain";
                }
            }
        } catch (JSONException e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // With HttpExchange a length of -1 means no body, whereas 0 would mean a chunked body of
        // unknown length.
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        if (out.length > 0)
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        ex.close();
    }

    private String answer(String name, JSONObject body) throws JSONException {
        switch (name) {
            case "videolist":
                return videoList(userKey(body));
            case "joinvideocampaign":
                return join(body.optString("auth"));
            case "completerewardvideocampaign":
                return complete(body.optString("auth"));
            case "action":
                return actions(user(body), body.optJSONArray("action"));
            case "clientpendingreward":
                return pending(user(body), body);
            case "clientcompletereward":
                return giveReward(user(body), body.optString("item_key"));
            case "offerwall":
                // A missing page defaults to the first.
                return offerwall(body.optInt("page", 1));
            case "cscampaign":
                return result(true, OK, "").put("CSCampaigns", new JSONArray(csCategories)).toString();
            case "addcs":
                return addInquiry(body);
            case "campaignhistory":
                // Like most cases here, it creates an empty user record for an unknown key.
                return result(true, OK, "").put("CompletedCampaigns", new JSONArray(user(body).history)).toString();
            case "pluslockgauge":
                // 25 points per history entry, capped: three participations give 75, four or more
                // give 100.
                return result(true, OK, "").put("Gauge", Math.min(100, user(body).history.size() * 25))
                        .put("MaxGaugeReward", "500 coins").toString();
            default:
                return result(false, INVALID_REQUEST, "Unknown call " + name).toString();
        }
    }

    private String userKey(JSONObject body) {
        String usn = body.optString("usn", "");
        // {"usn":"u7","adid":"a1"} keys as u7; {"adid":"a1"} keys as a1.
        return usn.length() > 0 ? usn : body.optString("adid", "");
    }

    private User user(JSONObject body) {
        return user(userKey(body));
    }

    private User user(String key) {
        User user = users.get(key);
        if (user == null)
            users.put(key, user = new User());
        return user;
    }

    /**
     * Each call mints fresh list tokens for every unwatched video; tokens from earlier calls stay
     * in the map and can still be joined.
     */
    private String videoList(String userKey) throws JSONException {
        User user = user(userKey);
        JSONArray list = new JSONArray();
        for (String[] video : videos) {
            if (user.completed.contains(video[0]))
                continue;
            String token = token(userKey, video[0], "list");
            list.put(new JSONObject().put("Key", video[0]).put("Auth", token).put("Title", video[1]).put("Desc", video[2])
                    .put("Reward", video[3]).put("ADType", Integer.parseInt(video[4]))
                    .put("IconImageURL", base + "/img/" + video[0] + "-icon.png")
                    .put("LandscapeImageURL", base + "/img/" + video[0] + "-still.png")
                    .put("VideoURL", base + "/video/" + video[0] + ".mp4")
                    .put("RedirectURL", base + "/landing/" + video[0]).put("ClickAction", "")
                    .put("AverageRating", 4.5).put("NumberOfDownloads", "10,000+").put("AutoRedirect", false)
                    .put("VideoImpression", base + "/impression/" + video[0]));
        }
        // Once the user has completed every video the reply is NO_VIDEO rather than an empty list.
        if (list.length() == 0)
            return result(false, NO_VIDEO, "No video ad to show").toString();
        return result(true, OK, "").put("Videos", list).toString();
    }

    private String join(String auth) throws JSONException {
        // Joining does not use up the list token, so each join of it mints another play token.
        String[] issued = tokens.get(auth);
        // A play token, or any unknown string, passed here is refused as INVALID_CAMPAIGN.
        if (issued == null || !"list".equals(issued[2]))
            return result(false, INVALID_CAMPAIGN, "Invalid campaign").toString();
        if (user(issued[0]).completed.contains(issued[1]))
            return result(false, ALREADY_COMPLETED, "Already completed").toString();
        return result(true, OK, "").put("Auth", token(issued[0], issued[1], "play"))
                .put("RedirectURL", base + "/landing/" + issued[1]).toString();
    }

    private String complete(String auth) throws JSONException {
        String[] issued = tokens.get(auth);
        // Only play tokens complete; a list token sent straight here is refused.
        if (issued == null || !"play".equals(issued[2]))
            return result(false, INVALID_CAMPAIGN, "Invalid campaign").toString();
        User user = user(issued[0]);
        // Set.add returns false for a key already present, so a second play token for the same
        // video is refused and nothing else is recorded.
        if (!user.completed.add(issued[1]))
            return result(false, ALREADY_COMPLETED, "Already completed").toString();
        String[] video = video(issued[1]);
        // Inserted at index 0 to keep history newest first; the date uses the machine's default
        // time zone.
        user.history.add(0, new JSONObject().put("Title", video[1]).put("Reward", video[3])
                .put("Date", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        // The item key comes from the play token, e.g. play-3 gives item-play-3.
        user.pendingItems.put("item-" + auth, video[3]);
        return result(true, OK, "Rewarded").toString();
    }

    private String actions(User user, JSONArray list) throws JSONException {
        // Null when "action" is missing or not an array; an empty array succeeds and adds nothing.
        if (list == null)
            return result(false, INVALID_REQUEST, "No action").toString();
        for (int i = 0; i < list.length(); i++)
            user.actions.add(list.getJSONObject(i));
        return result(true, OK, "").toString();
    }

    private String pending(User user, JSONObject body) throws JSONException {
        JSONArray items = new JSONArray();
        // Items come out in HashMap order with Quantity 1, and listing them does not remove them.
        for (Map.Entry<String, String> item : user.pendingItems.entrySet())
            items.put(new JSONObject().put("ItemKey", item.getKey()).put("ItemName", item.getValue()).put("Quantity", 1));
        return result(true, OK, "").put("AppKey", body.optString("app_key")).put("HashKey", HASH_KEY)
                .put("Usn", body.optString("usn")).put("RewardItems", items).toString();
    }

    private String giveReward(User user, String itemKey) throws JSONException {
        // remove returns null for an unknown or already given key, so each item pays out once.
        if (user.pendingItems.remove(itemKey) == null)
            return result(false, INVALID_CAMPAIGN, "No such reward item").toString();
        return result(true, OK, "Reward given").toString();
    }

    private String offerwall(int page) throws JSONException {
        // Ceiling division: (5 + 3 - 1) / 3 = 2 pages.
        int pages = (offers.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        JSONArray list = new JSONArray();
        // Page 2 runs i from 3 to 4; page 0 starts at -3 and page 3 at 6, so both return an empty
        // list while TotalPageIdx still says 2.
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(offers.size(), page * PAGE_SIZE); i++)
            list.put(offers.get(i));
        return result(true, OK, "").put("TotalPageIdx", pages).put("FilteredKey", "").put("ResetSgn", false)
                .put("ScheduledCampaigns", new JSONArray()).put("Campaigns", list).toString();
    }

    private String addInquiry(JSONObject body) throws JSONException {
        JSONObject category = null;
        for (JSONObject each : csCategories)
            if (each.getString("Auth").equals(body.optString("auth")))
                category = each;
        // Example: cs-2 with e-mail and message but no phone is refused, while cs-1 with the same
        // body is accepted.
        boolean form = category != null && category.getInt("CSTypeCode") == 2;
        if (category == null || body.optString("customer_email").isEmpty() || body.optString("message").isEmpty()
                || form && (body.optString("customer_name").isEmpty() || body.optString("customer_phone").isEmpty()))
            return result(false, INVALID_REQUEST, "Invalid inquiry").toString();
        // The whole request body is stored as the inquiry.
        inquiries.add(body);
        return result(true, OK, "").toString();
    }

    /**
     * Callers hold the instance lock, which keeps the nextToken increment from racing between
     * request threads.
     */
    private String token(String userKey, String videoKey, String kind) {
        String token = kind + "-" + (nextToken++);
        tokens.put(token, new String[] {userKey, videoKey, kind});
        return token;
    }

    private String[] video(String key) {
        for (String[] video : videos)
            if (video[0].equals(key))
                return video;
        // Null for an unknown key; keys stored in tokens always come from videos or from
        // participate's caller.
        return null;
    }

    /**
     * Base of every JSON reply, to which the cases add their own fields.
     */
    private static JSONObject result(boolean ok, int code, String msg) throws JSONException {
        return new JSONObject().put("Result", ok).put("ResultCode", code).put("ResultMsg", msg);
    }
}
