/*
 * Drives the bundled ad library through the calls a host app makes, against one AdServer shared by
 * the class, and checks what the host's listeners hear, what appears on screen and what reaches
 * the server. Each test clears the AppConfig singleton, then opens a fresh Activity and sets the
 * app key and user number before any request. AppHost pumps the main looper until a condition
 * holds or a time passes, which is how asynchronous replies are awaited. The last tests call
 * CampaignParser and VideoParser directly on literal JSON to pin their filtering and failure
 * rules.
 */
package com.igaworks.adpopcorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.VideoView;

import adserver.AdServer;
import com.igaworks.adpopcorn.activity.ApVideoAdActivity;
import com.igaworks.adpopcorn.activity.card.OfferCardView;
import com.igaworks.adpopcorn.activity.dialog.CampaignHistoryDialog;
import com.igaworks.adpopcorn.activity.dialog.DialogUtils;
import com.igaworks.adpopcorn.activity.dialog.PlusLockHelpDialog;
import com.igaworks.adpopcorn.activity.dialog.SupportDialog;
import com.igaworks.adpopcorn.activity.dialog.VideoCampaignDialog;
import com.igaworks.adpopcorn.cores.AppConfig;
import com.igaworks.adpopcorn.cores.c.HttpRequestManager;
import com.igaworks.adpopcorn.cores.common.APVideoError;
import com.igaworks.adpopcorn.cores.common.SdkSettings;
import com.igaworks.adpopcorn.cores.model.APClientRewardItem;
import com.igaworks.adpopcorn.cores.model.AdItem;
import com.igaworks.adpopcorn.cores.parser.CampaignParser;
import com.igaworks.adpopcorn.cores.parser.VideoParser;
import com.igaworks.adpopcorn.interfaces.IAPClientRewardCallbackListener;
import com.igaworks.adpopcorn.interfaces.IAPLoadVideoAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAPShowVideoAdEventListener;
import com.igaworks.example.Screens;
import com.qualavik.mylittlepet.AppHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ad library's jobs through its own entry points (the calls a host app makes), against the ad-server stand-in;
 * then the rules of its two parsers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdPopcornTest {
    /**
     * Shared by every test; single tests set forcedErrorCode and forcedErrorMsg on it and reset
     * the code in a finally block, so a failed assertion cannot leave later tests receiving
     * errors.
     */
    static AdServer server;

    /**
     * runUntil returns whether the condition held before the timeout, so tests wrap it in
     * assertTrue to fail instead of running on.
     */
    private final AppHost host = new AppHost();
    /**
     * Listener callbacks in the order they fired; JUnit builds a new test instance per method, so
     * each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by open; loading, showing and the dialogs all take this Activity.
     */
    private Activity screen;

    @BeforeClass
    public static void startServer() throws IOException {
        // Each test uses its own user name, so per-user lookups on the server such as history and
        // actions see only that test's data.
        server = AdServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs before every test so that AppConfig.getInstance in open builds a new instance bound to
     * this test's Activity instead of returning the one the previous test configured.
     */
    @Before
    public void newProcess() {
        // each test is a new start of the app: the library's singleton starts anew, as in a new process
        ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
    }

    /** The host's start: its screen, the library with its app key and the user's number. */
    private AppConfig open(String user) {
        // setup takes the Activity through create, start and resume, so it can host the library's
        // dialogs.
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig ads = AppConfig.getInstance(screen);
        // The key and the user number are set here, before any load, show or dialog in the tests
        // sends a request.
        ads.updateSettings("igaworks_app_key", "100001");
        ads.setUsn(user);
        return ads;
    }

    /**
     * A failure becomes "no video <code> <message>", the exact string the error-result test
     * compares.
     */
    private IAPLoadVideoAdEventListener loadListener() {
        return new IAPLoadVideoAdEventListener() {
            public void OnLoadVideoAdSuccess() {
                events.add("ready");
            }

            public void OnLoadVideoAdFailure(APVideoError error) {
                events.add("no video " + error.getErrorCode() + " " + error.getErrorMessage());
            }
        };
    }

    /**
     * Show success, failure with its code and closing are all recorded, so a test can compare the
     * whole sequence of events.
     */
    private IAPShowVideoAdEventListener showListener() {
        return new IAPShowVideoAdEventListener() {
            public void OnShowVideoAdSuccess() {
                events.add("shown");
            }

            public void OnShowVideoAdFailure(APVideoError error) {
                events.add("show failed " + error.getErrorCode());
            }

            public void OnVideoAdClose() {
                events.add("closed");
            }
        };
    }

    /** The media player's part: the video is ready, then plays to its end. */
    private void playToEnd(VideoCampaignDialog video) {
        // The shadow of this VideoView holds the listeners the library registered on it.
        VideoView player = Screens.find(video.getWindow().getDecorView(), VideoView.class);
        // The dialog gets time on the looper first, because the shadow returns only the listeners
        // registered by the moment they are read.
        host.run(700);
        // Robolectric plays no media, so the test fires prepared and then completion itself, in
        // the order a player would; null takes the place of the MediaPlayer argument.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        shadowOf(player).getOnCompletionListener().onCompletion(null);
    }

    @Test
    public void videoAdLoadsShowsAndRewardsAVideoWatchedToTheEnd() throws JSONException {
        AppConfig ads = open("viewer");
        ads.loadVideoAd(screen, loadListener());
        // Loading ends in the "ready" event; the videolist request is inspected only after that.
        assertTrue(host.runUntil(() -> events.contains("ready"), 5000));
        // the list request goes out with the advertising id
        assertFalse(server.calls("videolist").get(0).body.getString("adid").isEmpty());

        ads.showVideoAd(screen, showListener());
        // The show ends in a VideoCampaignDialog, whose texts include the campaign's title.
        assertTrue(host.runUntil(() -> Screens.dialog(VideoCampaignDialog.class) != null, 5000));
        assertTrue(Screens.texts().contains("Puzzle Garden"));
        playToEnd(Screens.dialog(VideoCampaignDialog.class));
        // The wait is on the toast text rather than a fixed time, since the reward toast appears
        // only after asynchronous work.
        assertTrue(host.runUntil(() -> "50 coins has been rewarded.".equals(Screens.latestToast()), 5000));
        // The server keeps history per user, so index 0 is this test's only participation.
        assertEquals("Puzzle Garden", server.history("viewer").get(0).getString("Title"));

        // Back closes the dialog, which fires OnVideoAdClose; the second "ready" comes before it,
        // after the show.
        Screens.dialog(VideoCampaignDialog.class).onBackPressed();
        host.run(100);
        // the second loaded video is ready after the first is shown
        assertEquals(Arrays.asList("ready", "shown", "ready", "closed"), events);
    }

    /**
     * In landscape the video runs in ApVideoAdActivity with the dialog on top of it; closing the
     * dialog must end the show and leave host.top() null.
     */
    @Test
    @Config(qualifiers = "+land")
    public void inLandscapeTheVideoPlaysInItsActivityAndClosingItEndsTheShow() {
        AppConfig ads = open("sideways");
        ads.loadVideoAd(screen, loadListener());
        assertTrue(host.runUntil(() -> events.contains("ready"), 5000));
        ads.showVideoAd(screen, showListener());
        assertTrue(host.runUntil(() -> host.top() instanceof ApVideoAdActivity && Screens.dialog(VideoCampaignDialog.class) != null, 5000));
        playToEnd(Screens.dialog(VideoCampaignDialog.class));
        // One history entry for this user shows that the completed view reached the server.
        assertTrue(host.runUntil(() -> server.history("sideways").size() == 1, 5000));

        Screens.dialog(VideoCampaignDialog.class).onBackPressed();
        host.run(200);
        assertTrue(events.contains("closed"));
        assertNull(host.top());
    }

    @Test
    public void aReplyWithAnErrorResultGivesTheHostItsCodeAndMessage() {
        AppConfig ads = open("unlucky");
        // The server answers the load with a failure result carrying this code and message; the
        // reset sits in finally so a timeout cannot leave it set.
        server.forcedErrorCode = 3100;
        server.forcedErrorMsg = "Blocked app";
        try {
            ads.loadVideoAd(screen, loadListener());
            // runUntil's result is not asserted: the event list below shows both whether and what
            // arrived.
            host.runUntil(() -> !events.isEmpty(), 5000);
        } finally {
            server.forcedErrorCode = 0;
        }
        // Exactly one event: the host receives the server's code and message unchanged.
        assertEquals(Arrays.asList("no video 3100 Blocked app"), events);
    }

    @Test
    public void historyDialogShowsTheUsersParticipationsAndGauge() throws JSONException {
        // A participation is recorded for this user before the dialog opens, so its list has one
        // row.
        server.participate("historian", "v-200");
        open("historian");
        new CampaignHistoryDialog(screen, DialogUtils.resolveTheme(screen), true, false, SdkSettings.getInstance(screen), 0, 0, false).show();
        assertTrue(host.runUntil(() -> Screens.texts().contains("Sky Racer"), 5000));
        // On failure the message prints every text on screen; the row gives the title and its
        // 30-coin reward, the gauge its percent and its 500-coin target.
        assertTrue(Screens.texts().toString(), Screens.texts().containsAll(Arrays.asList("Sky Racer", "30 coins", "25%", "500 coins")));
    }

    @Test
    public void historyErrorOffersARetryThatLoadsItAgain() {
        open("patient");
        // Code 500 makes the history request fail, which the dialog shows as its error view.
        server.forcedErrorCode = 500;
        try {
            new CampaignHistoryDialog(screen, DialogUtils.resolveTheme(screen), false, false, SdkSettings.getInstance(screen), 0, 0, false).show();
            assertTrue(host.runUntil(() -> Screens.withText("Retry") != null, 5000));
        } finally {
            server.forcedErrorCode = 0;
        }
        List<String> texts = Screens.texts();
        // The error view's four texts are the last on screen, in this order: title, message, then
        // its two buttons.
        assertEquals(Arrays.asList("Error", "Network error. Try again.", "Close", "Retry"), texts.subList(texts.size() - 4, texts.size()));

        // Retry is tapped after the code is reset, so the reload succeeds; this user has no
        // participations, so the empty text shows and the error view is gone.
        Screens.tap("Retry");
        assertTrue(host.runUntil(() -> Screens.texts().contains("No history yet."), 5000));
        assertFalse(Screens.texts().contains("Retry"));
    }

    @Test
    public void supportDialogSendsAnInquiryOfTheChosenCategory() throws JSONException {
        open("asker");
        new SupportDialog(screen, DialogUtils.resolveTheme(screen), false, false, SdkSettings.getInstance(screen), 0, 0, false).show();
        // The dialog asks for its campaign list on opening; the inquiry menu is used only after
        // that call reached the server.
        assertTrue(host.runUntil(() -> !server.calls("cscampaign").isEmpty(), 5000));
        host.run(200);
        Screens.tap("Select inquiry type");
        host.run(200);
        // All five inquiry types are offered; the test picks "Reward not received".
        assertTrue(Screens.texts().containsAll(Arrays.asList("Write to the advertiser", "Advertiser help page", "Purchase offer",
                "Reward not received", "Other")));
        Screens.tap("Reward not received");
        host.run(200);
        // Only a local part is typed; the assertions below show the library sends it completed
        // with a mail domain.
        Screens.field("Email").setText("pet.owner");
        Screens.field("Describe").setText("My coins did not arrive.");
        Screens.tap("Send");
        assertTrue(host.runUntil(() -> Screens.withText("Your inquiry was received.") != null, 5000));

        // Exactly one inquiry is sent per Send.
        assertEquals(1, server.inquiries().size());
        assertEquals("cs-1", server.inquiries().get(0).getString("auth"));
        assertEquals("pet.owner@naver.com", server.inquiries().get(0).getString("customer_email"));
        Screens.tap("OK");
        host.run(100);
        // OK closes both the confirmation and the support dialog.
        assertTrue(Screens.dialogs().isEmpty());
    }

    @Test
    public void plusLockHelpShowsItsImagesAndConfirms() {
        open("locker");
        // The listener runs on OK, and its event lets the test check it ran exactly once.
        new PlusLockHelpDialog(screen, DialogUtils.resolveTheme(screen), false, v -> events.add("confirmed")).show();
        // both help images come from the stand-in, as the setting points the library's fixed addresses at it
        assertTrue(host.runUntil(() -> server.calls.stream().anyMatch(c -> c.name.endsWith("/offerwall_help_02.png")), 5000));
        assertTrue(server.calls.stream().anyMatch(c -> c.name.endsWith("/new_offerwall_help_en_01.png")));
        assertTrue(Screens.texts().contains("Turn PlusLock ON in the lock screen settings."));

        Screens.tap("OK");
        host.run(100);
        assertEquals(Arrays.asList("confirmed"), events);
        assertTrue(Screens.dialogs().isEmpty());
    }

    /**
     * Page 1 is requested straight through HttpRequestManager and each parsed AdItem is bound into
     * an OfferCardView, the same steps ExampleHostActivity takes.
     */
    @Test
    public void anOfferwallPageBecomesCards() throws JSONException {
        open("shopper");
        LinearLayout cards = new LinearLayout(screen);
        new HttpRequestManager(screen).requestOfferwall(false, screen, 1, "shopper", (type, response) -> {
            for (Object offer : CampaignParser.parseCampaigns(screen, response.getBody())) {
                OfferCardView card = OfferCardView.createForList(screen, true, false, false);
                card.bind(card, screen, (AdItem) offer, true);
                cards.addView(card);
            }
        });
        assertTrue(host.runUntil(() -> cards.getChildCount() > 0, 5000));
        // Three campaigns become three cards; totalPageIdx is static and set by the parse, here to
        // 2 pages.
        assertEquals(3, cards.getChildCount());
        assertTrue(AppHost.texts(cards).containsAll(Arrays.asList("Install Farm Days", "100 coins", "Run Music Box", "Watch Sky Racer")));
        assertEquals(2, CampaignParser.totalPageIdx);
        // the first page goes out with the advertising id
        assertFalse(server.calls("offerwall").get(0).body.getString("adid").isEmpty());
    }

    @Test
    public void clientRewardItemsArriveAndTheirGrantIsConfirmed() throws JSONException {
        // This participation gives the user one pending reward item.
        server.participate("collector", "v-200");
        AppConfig ads = open("collector");
        ads.setClientRewardEnabled(true);
        // Each item the callback receives is granted and at once confirmed by its key, so one item
        // gives two events: the grant, then the confirmation.
        ads.setRewardCallbackListener(new IAPClientRewardCallbackListener() {
            public void onGetRewardInfo(boolean isSuccess, String message, APClientRewardItem[] items) {
                for (APClientRewardItem item : items) {
                    events.add("grant " + item.getItemName());
                    ads.didGiveRewardItem(item.getItemKey());
                }
            }

            public void onDidGiveRewardItemResult(boolean isSuccess, String message, int resultCode, String itemKey) {
                events.add("confirmed " + isSuccess + " " + itemKey.startsWith("item-"));
            }
        });
        ads.requestPendingRewardItems();
        assertTrue(host.runUntil(() -> events.size() == 2, 5000));
        // "confirmed true true" means the confirmation succeeded and its key starts with "item-".
        assertEquals(Arrays.asList("grant 30 coins", "confirmed true true"), events);

        // granted items are no longer pending: no callback for an empty list
        ads.requestPendingRewardItems();
        // Waits until the second pending request reached the server, then gives its reply 200 ms;
        // the count staying at 2 shows no callback for an empty list.
        assertTrue(host.runUntil(() -> server.calls("clientpendingreward").size() == 2, 5000));
        host.run(200);
        assertEquals(2, events.size());
    }

    @Test
    public void actionsAreKeptUntilTheSessionEndsThenSent() {
        // logCustomEvent only queues the action: nothing reaches the server until
        // toggleAdbrixSession(false) ends the session and uploads the queue.
        AppConfig ads = open("player");
        ads.logCustomEvent("level_clear", "5");
        assertTrue(server.actions("player").isEmpty());
        ads.toggleAdbrixSession(false);
        assertTrue(host.runUntil(() -> !server.actions("player").isEmpty(), 5000));
        assertEquals(Arrays.asList("level_clear"), server.actions("player"));
    }

    @Test
    public void campaignParserRules() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // an empty campaign list still gives the scheduled campaigns
        List<?> scheduled = CampaignParser.parseCampaigns(app, "{\"Result\":true,\"Campaigns\":[],"
                + "\"ScheduledCampaigns\":[{\"Key\":\"s\",\"Title\":\"Soon\"}]}");
        assertEquals(1, scheduled.size());
        assertEquals("s", ((AdItem) scheduled.get(0)).getAdKey());
        // an error result is no list, and its code is kept for the host
        assertNull(CampaignParser.parseCampaigns(app, "{\"Result\":false,\"ResultCode\":3100,\"Campaigns\":[{\"Key\":\"a\"}]}"));
        // resultCode is static, so after a failed parse it holds that reply's code for the host to
        // read.
        assertEquals(3100, CampaignParser.resultCode);
        // one campaign with a value of the wrong type drops the whole list
        assertNull(CampaignParser.parseCampaigns(app, "{\"Result\":true,\"Campaigns\":[{\"Key\":\"a\"},{\"Key\":\"b\",\"PartiTypeCode\":\"x\"}]}"));
        // offers for players of an app that isn't installed, and run offers (10) of an app that isn't installed, are left out
        List<?> offers = CampaignParser.parseCampaigns(app, "{\"Result\":true,\"Campaigns\":["
                + "{\"Key\":\"a\",\"PartiTypeCode\":1,\"TargetPackageName\":[\"com.example.absent\"]},"
                + "{\"Key\":\"b\",\"PartiTypeCode\":10,\"PackageName\":\"com.example.absent\"},"
                + "{\"Key\":\"c\",\"PartiTypeCode\":1,\"DetargetPackageName\":\"[\\\"com.example.absent\\\"]\"}]}");
        // Of three campaigns only c remains: a targets an app that is absent, b is a run offer for
        // an absent app, and c's detarget list, given as a JSON string, names only an app that is
        // absent, which does not exclude it.
        assertEquals(1, offers.size());
        assertEquals("c", ((AdItem) offers.get(0)).getAdKey());
    }

    @Test
    public void videoParserRules() throws JSONException {
        // VideoParser gives null for an error result, for an empty list and for a list with one
        // wrongly typed field; only a clean non-empty list yields items.
        assertNull(VideoParser.parseVideos("{\"Result\":false,\"ResultCode\":5000,\"Videos\":[{\"Key\":\"a\"}]}"));
        assertNull(VideoParser.parseVideos("{\"Result\":true,\"Videos\":[]}"));
        assertNull(VideoParser.parseVideos("{\"Result\":true,\"Videos\":[{\"Key\":\"a\"},{\"Key\":\"b\",\"ADType\":\"x\"}]}"));
        assertEquals(2, VideoParser.parseVideos("{\"Result\":true,\"Videos\":[{\"Key\":\"a\"},{\"Key\":\"b\"}]}").size());
        // The parser tests also check that the staging-server flag is off.
        assertFalse(AppConfig.useStagingServer);
    }

    /**
     * level_fail is logged while the first upload is under way; it must not be lost, and it goes
     * out with the next session end, after level_clear.
     */
    @Test
    public void actionsLoggedWhileAnUploadIsUnderwayAreSentNextTime() {
        AppConfig ads = open("busy");
        ads.logCustomEvent("level_clear", "5");
        ads.toggleAdbrixSession(false);
        ads.logCustomEvent("level_fail", "6");
        assertTrue(host.runUntil(() -> !server.actions("busy").isEmpty(), 5000));
        host.run(200);
        ads.toggleAdbrixSession(false);
        assertTrue(host.runUntil(() -> server.actions("busy").size() == 2, 5000));
        assertEquals(Arrays.asList("level_clear", "level_fail"), server.actions("busy"));
    }

    @Test
    public void aCampaignWithoutTypeOrPackageIsNotJudgedByTheOneBefore() {
        // The filtering done for campaign a must not carry over to b, which has no type and no
        // package: a is dropped, b stays.
        List<?> offers = CampaignParser.parseCampaigns(RuntimeEnvironment.getApplication(), "{\"Result\":true,\"Campaigns\":["
                + "{\"Key\":\"a\",\"PartiTypeCode\":10,\"PackageName\":\"com.example.absent\"},{\"Key\":\"b\"}]}");
        assertEquals(1, offers.size());
        assertEquals("b", ((AdItem) offers.get(0)).getAdKey());
    }

    /**
     * Choosing to write to the advertiser starts a mail intent; with no app to handle it, the
     * library must still close its dialogs.
     */
    @Test
    public void writingToTheAdvertiserWithoutAMailAppClosesTheDialogs() {
        open("mailless");
        new SupportDialog(screen, DialogUtils.resolveTheme(screen), false, false, SdkSettings.getInstance(screen), 0, 0, false).show();
        assertTrue(host.runUntil(() -> !server.calls("cscampaign").isEmpty(), 5000));
        host.run(200);
        Screens.tap("Select inquiry type");
        host.run(200);
        Screens.tap("Write to the advertiser");
        host.run(200);
        // no app on the device handles mail
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities makes Robolectric throw when no activity resolves an intent; it applies
        // to the whole application, so finally turns it off again.
        try {
            Screens.tap("OK");
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
        host.run(100);
        assertTrue(Screens.dialogs().isEmpty());
    }
}
