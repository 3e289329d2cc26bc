/*
 * Opens the room's cookie charge popup by feeding a pet that has no cookies, then checks each way
 * out of it: closing it, an unpaid or a paid purchase, and the video. openChargeFromFeed registers
 * the pet, stores the room, the server member and the request count at the moment of the tap, and
 * returns the popup. sent() later reads only the requests made after that count. Owned products
 * live in a static set, so it is emptied after every test.
 */
package com.qualavik.mylittlepet.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.qualavik.mylittlepet.AppHost;
import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.stubs.billing.BillingStore;
import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cookie charge popup as the room opens it when the pet is to be fed with no cookies left: closing it, buying
 * unlimited cookies through the billing stand-in (unpaid, or paid by the test) and watching a video for a free feed.
 */
@RunWith(RobolectricTestRunner.class)
public class MammaChargeTest extends AppTest {
    /**
     * Set by openChargeFromFeed and read by the other helpers, so every test must call
     * openChargeFromFeed first.
     */
    MainActivity room;
    GameServer.Member member;
    int requestsBefore;

    @After
    public void forgetPurchases() {
        // ownedProducts is static, so a product added in anOwnedPurchaseIsSyncedThenConsumed would
        // otherwise still count as owned in the next test.
        BillingStore.ownedProducts.clear();
    }

    /** Registers a pet whose member has no cookies when the room loads, then taps Feed in the room. */
    MammaChargeActivity openChargeFromFeed() {
        // The hook runs during registration and zeroes the cookies of every member the server
        // holds, ids 1 to memberCount. The room therefore loads with none, whichever id the new
        // member got.
        room = (MainActivity) host.register("Coco", step -> {
            for (int i = 1; i <= server.memberCount(); i++)
                server.findMember(Integer.toString(i)).cookie = 0;
        });
        member = server.findMember(ProfileManager.getInstance().getMemberUid());
        assertEquals("0", text(room, R.id.tv_cookie_count));
        // Requests before this index belong to registration and room loading; sent() looks only at
        // those after it.
        requestsBefore = server.requests.size();
        room.findViewById(R.id.btn_feed).performClick();
        // runUntil's result is ignored here, so the assert on the next line is what reports a
        // popup that never opened.
        host.runUntil(() -> host.top() instanceof MammaChargeActivity, 5000);
        assertTrue(host.top() instanceof MammaChargeActivity);
        return (MammaChargeActivity) host.top();
    }

    /** The requests to api sent since the popup opened. */
    List<Map<String, String>> sent(String api) {
        List<Map<String, String>> out = new ArrayList<>();
        // A request without an "api" entry never matches, because api.equals(null) is false.
        for (Map<String, String> request : server.requests.subList(requestsBefore, server.requests.size()))
            if (api.equals(request.get("api")))
                out.add(request);
        return out;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // A 300 ms run lets the click's work finish before the caller checks the screen or the
        // server.
        host.run(300);
    }

    void closeOnBackground(MammaChargeActivity popup) {
        popup.findViewById(R.id.popup_bg).performClick();
        // Tapping the background finishes the popup; the wait lasts until the room is back on top.
        host.runUntil(() -> host.top() == room, 5000);
        assertTrue(host.top() == room);
    }

    long feedTime() {
        // Reads the pet's last feed time from the room's pet control; a value that grows means the
        // pet was fed.
        return room.getPetControl().getUserPetInfo().getLastFeedTime();
    }

    @Test
    public void feedingWithNoCookiesOpensThePopupAndItsBackgroundClosesIt() {
        MammaChargeActivity popup = openChargeFromFeed();
        // The purpose extra tells the popup why it opened; from Feed it is "feeding", and both the
        // video and the purchase buttons show.
        assertEquals("feeding", popup.getIntent().getStringExtra("purpose"));
        assertTrue(popup.findViewById(R.id.btn_tapjoy).isShown());
        assertTrue(popup.findViewById(R.id.btn_google).isShown());
        long fed = feedTime();

        closeOnBackground(popup);
        // Closing on the background sets RESULT_CANCELED, leaves the feed time unchanged and sends
        // no FeedingPet request.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
        assertEquals(fed, feedTime());
        assertTrue(sent("FeedingPet").isEmpty());

        // the cookie count opens it only to buy
        room.findViewById(R.id.tv_cookie_count).performClick();
        host.runUntil(() -> host.top() instanceof MammaChargeActivity, 5000);
        popup = (MammaChargeActivity) host.top();
        // Opened from the cookie count, the popup hides the video button and its info text offers
        // only the unlimited purchase.
        assertFalse(popup.findViewById(R.id.btn_tapjoy).isShown());
        assertEquals(popup.getString(R.string.mamma_purchase_unlimited), text(popup, R.id.tv_info));
    }

    @Test
    public void anUnpaidPurchaseGrantsNoCookies() {
        MammaChargeActivity popup = openChargeFromFeed();
        tap(popup, R.id.btn_google);
        // With nothing owned the store answers unpaid: the retry alert shows, and one
        // SyncPurchaseInfo request goes out with no productId.
        host.runUntil(() -> AppHost.texts().contains(popup.getString(R.string.park_alert_retry_transaction)), 5000);
        assertTrue(AppHost.texts().contains(popup.getString(R.string.park_alert_retry_transaction)));
        assertEquals(1, sent("SyncPurchaseInfo").size());
        assertNull(sent("SyncPurchaseInfo").get(0).get("productId"));

        tap(popup, R.id.btn_ok);  // Retry: the store is asked again and still answers unpaid
        assertTrue(AppHost.texts().contains(popup.getString(R.string.park_alert_retry_transaction)));
        tap(popup, R.id.btn_cancel);
        closeOnBackground(popup);
        // After the retry is cancelled and the popup closed, the member still has 0 cookies on the
        // server and in the room.
        assertEquals(0, member.cookie);
        assertEquals("0", text(room, R.id.tv_cookie_count));
    }

    @Test
    public void anOwnedPurchaseIsSyncedThenConsumed() {
        MammaChargeActivity popup = openChargeFromFeed();
        // Adding the product before the tap makes the store report it as paid.
        BillingStore.ownedProducts.add("cookie_unlimited");
        tap(popup, R.id.btn_google);
        host.runUntil(() -> AppHost.texts().contains(popup.getString(R.string.park_alert_retry_transaction)), 5000);
        assertEquals(1, sent("SyncPurchaseInfo").size());
        assertEquals("cookie_unlimited", sent("SyncPurchaseInfo").get(0).get("productId"));
        // After the sync the product is consumed, that is, taken out of the owned set. The
        // member's cookie count becomes -1, which the room shows as unlimited.
        assertTrue(BillingStore.ownedProducts.isEmpty());
        assertEquals(-1, member.cookie);

        tap(popup, R.id.btn_cancel);
        closeOnBackground(popup);
        assertEquals(room.getString(R.string.myroom_ui_cookie_unlimited), text(room, R.id.tv_cookie_count));
    }

    @Test
    public void theVideoAdFeedsThePetOnceWithoutACookie() {
        MammaChargeActivity popup = openChargeFromFeed();
        long fed = feedTime();
        // The video path closes the popup by itself; no further tap is needed before the room is
        // back on top.
        popup.findViewById(R.id.btn_tapjoy).performClick();
        host.runUntil(() -> host.top() == room, 5000);
        assertTrue(host.top() == room);
        // The result intent carries isVideo=true. The room then feeds the pet (the feed time
        // grows) without a FeedingPet request, and the count stays 0.
        assertTrue(shadowOf(popup).getResultIntent().getBooleanExtra("isVideo", false));
        assertTrue(feedTime() > fed);
        assertTrue(sent("FeedingPet").isEmpty());
        assertEquals(0, member.cookie);
        assertEquals("0", text(room, R.id.tv_cookie_count));
    }
}
