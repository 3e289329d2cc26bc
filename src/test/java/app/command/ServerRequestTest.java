package app.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.RawDataManager;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reply rules every server call of the app rests on, through ServerRequest as the app sends it. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest extends AppTest {
    final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetReplies() {
        // what a new process starts without: the replies ServerRequest keeps for the rest of its process
        ServerRequest.updateResponse = null;
        ServerRequest.maintenanceCache.clear();
        server.forcedErrorCode = 0;
        server.requests.clear();
    }

    /** Sends the request the way the app does and runs the app until its listener fires; returns it. */
    ServerRequest send(String url, List<String> apisWhenHeard) {
        ServerRequest request = new ServerRequest(context, url);
        final boolean[] heard = new boolean[1];
        request.setOnCommandResult(command -> {
            heard[0] = true;
            if (apisWhenHeard != null)
                apisWhenHeard.addAll(apis());
        });
        request.execute();
        assertTrue("the listener hears of the reply", host.runUntil(() -> heard[0], 20000));
        return request;
    }

    /** The endpoints that reached the stand-in, in order. */
    static List<String> apis() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> params : server.requests)
            out.add(params.get("api"));
        return out;
    }

    @Test
    public void replyWithANewerDataVersionLoadsTheRawDataBeforeTheCallerHearsOfIt() {
        // no raw data yet, as on a fresh install (the test sandbox keeps the app's singletons from earlier tests)
        RawDataManager.getInstance().restoreInstanceState(new Bundle());
        List<String> atReply = new ArrayList<>();

        send(AppUtils.getAPIUrl("GetUserData"), atReply);

        assertEquals(List.of("GetUserData", "GetRawData"), atReply);
        assertEquals(GameServer.DATA_VERSION, RawDataManager.getInstance().getDataVersion());
        assertEquals(GameServer.PET_ID, RawDataManager.getInstance().findPetData(GameServer.PET_ID).getObjId());

        // the same version again: no reload
        send(AppUtils.getAPIUrl("GetUserData"), null);
        assertEquals(List.of("GetUserData", "GetRawData", "GetUserData"), apis());
    }

    @Test
    public void updateRequiredReplyIsGivenToEveryLaterRequestWithoutTheNetwork() {
        server.forcedErrorCode = 97;
        server.forcedErrorMsg = "Please update the app";
        send(AppUtils.getAPIUrl("GetUserData"), null);
        server.forcedErrorCode = 0;
        List<String> sent = apis();

        ServerRequest later = send(AppUtils.getAPIUrl("FeedingPet"), null);

        assertEquals(97, later.getErrorCode());
        assertEquals("Please update the app(97)", later.getErrorMsg());
        assertEquals(sent, apis());
    }

    @Test
    public void maintenanceReplyIsReusedForTheSameUrlForTenSeconds() {
        send(AppUtils.getAPIUrl("GetRawData"), null); // the raw data is current, as after the app's start
        server.forcedErrorCode = 98;
        server.forcedErrorMsg = "Under maintenance";
        send(AppUtils.getAPIUrl("GetUserData"), null);
        server.forcedErrorCode = 0;

        assertEquals(98, send(AppUtils.getAPIUrl("GetUserData"), null).getErrorCode());
        assertNotEquals(98, send(AppUtils.getAPIUrl("FeedingPet"), null).getErrorCode());
        assertEquals(1, Collections.frequency(apis(), "GetUserData"));
        assertEquals(1, Collections.frequency(apis(), "FeedingPet"));

        // ten seconds pass (the app reads the wall clock, which the test can't move)
        ServerRequest.maintenanceCache.get(AppUtils.getAPIUrl("GetUserData")).timestamp -= 10 * 1000L;
        assertNotEquals(98, send(AppUtils.getAPIUrl("GetUserData"), null).getErrorCode());
        assertEquals(2, Collections.frequency(apis(), "GetUserData"));
    }

    @Test
    public void replyThatIsNotJsonGivesTheInvalidFormatError() throws IOException {
        // the stand-in answers only JSON: a server of this test's own answers what a broken one would
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            byte[] out = (exchange.getRequestURI().getPath().endsWith("Html") ? "<html>Bad gateway</html>"
                    : "{\"errorCode\":0,\"errorMsg\":").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        broken.start();
        try {
            String base = "http://127.0.0.1:" + broken.getAddress().getPort() + "/api/";
            String expected = context.getString(com.qualavik.mylittlepet.m.R.string.json_err_invalid_format) + "(3002)";
            for (String api : new String[] {"Html", "CutJson"}) {
                ServerRequest request = send(base + api, null);
                assertEquals(api, ServerRequest.ERR_JSON_INVALID_FORMAT, request.getErrorCode());
                assertEquals(api, expected, request.getErrorMsg());
            }
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void requestCancelledWhileAnsweredFromTheStoredUpdateReplyIsNotHeard() {
        server.forcedErrorCode = 97;
        server.forcedErrorMsg = "Please update the app";
        send(AppUtils.getAPIUrl("GetUserData"), null);
        server.forcedErrorCode = 0;

        ServerRequest later = new ServerRequest(context, AppUtils.getAPIUrl("FeedingPet"));
        final boolean[] heard = new boolean[1];
        later.setOnCommandResult(command -> heard[0] = true);
        later.execute();
        later.cancel();

        assertFalse("a cancelled request's listener hears nothing", host.runUntil(() -> heard[0], 1000));
    }
}
