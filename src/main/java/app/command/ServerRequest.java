/*
 * Sends one JSON API call over a shared asynchronous HTTP client and turns the reply into a result
 * code, an error message and an optional body. execute either sends a GET or POST, or replays a
 * stored update reply, a recent maintenance reply or a test reply through the command handler
 * after 10 ms. Both paths end in handleResponse and then loadRawData, which may run a nested raw
 * data request before firing once. Static state shared by every request holds the pending list,
 * the last update reply and a per-url maintenance cache.
 */
package app.command;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.widget.Toast;

import app.util.AppLogger;
import app.util.AppUtils;
import app.util.FileUtils;
import app.util.PrefsStore;
import app.util.StringUtil;

import device.DeviceIds;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.RawDataManager;
import com.qualavik.mylittlepet.m.R;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest extends CommandBase {

    /**
     * Used as resultCode when a failure reports HTTP status 0; ERR_JSON_INVALID_FORMAT covers
     * replies that are not valid JSON or lack the required fields.
     */
    public static final int ERR_JSON_SERVER_NO_RESPNSE = 3001;
    public static final int ERR_JSON_INVALID_FORMAT = 3002;

    /**
     * handleCommandMessage only processes a replayed reply while its request is still in this
     * list; Fire and cancel remove it.
     */
    static ArrayList<ServerRequest> pendingRequests = new ArrayList<ServerRequest>();    // 서버로 전송된 요청
    static com.loopj.android.http.AsyncHttpClient client;
    static JSONObject updateResponse;               // 업데이트 응답을 받았으면 저장해서 이후 요청에도 같은 업데이트 응답을 반환
    static boolean testMaintenance, testUpdate;            // 하드코딩으로 점검, 업데이트 테스트하기위한 조건

    int requestTag;
    String url;
    RequestParams params;
    JsonHttpResponseHandler responseHandler;
    Context context;
    /**
     * Set by handleResponse when the reply's data version is newer than the stored raw data
     * version; loadRawData then starts a raw data request.
     */
    boolean needsRawData;
    /**
     * True only on the nested request made by loadRawData, which stops it from nesting again and
     * makes its body be stored as raw data.
     */
    boolean rawDataRequest;
    ServerRequest rawDataCommand;
    /**
     * Guards Fire, so the listener gets one result even when more than one path reaches Fire.
     */
    boolean fired;

    String errorMessage;
    int dataVersion;
    JSONObject body;

    /**
     * Maintenance replies (errorCode 98), keyed by url, each with the time it was received;
     * sendRequest replays one for 10 seconds.
     */
    static HashMap<String, CachedResponse> maintenanceCache = new HashMap<String, CachedResponse>();

    /**
     * When non-null, sendRequest skips the network and processes this reply as if received,
     * without touching the static caches.
     */
    JSONObject testResponse;

    /**
     * In the first half of the id's bytes, each even index is overwritten with the byte at its
     * mirror position from the end. The bytes are then SHA-1 hashed and written as 40 lowercase
     * hex characters. For a 4-byte id, len/2 is 2, so only index 0 changes, taking byte 3. A null
     * id gives an empty string.
     */
    public static String getTicket(String openUDID) {
        String result = "";
        if (openUDID != null) {
            byte data[] = openUDID.getBytes();
            int len = data.length;
            for (int n = 0; n < len / 2; n++) {
                if (n % 2 == 0) {
                    data[n] = data[len - n - 1];
                }
            }
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                data = digest.digest(data);
                for (int n = 0; n < data.length; n++) {
                    // %x prints a byte as unsigned, so a negative byte such as -1 gives "ff" and
                    // each byte adds exactly two characters.
                    String s = String.format("%02x", data[n]);
                    result += s;
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns the current UTC offset, with daylight saving, in whole hours truncated toward zero:
     * 32,400,000 ms gives "9", and 19,800,000 ms (5.5 h) gives "5".
     */
    public static String getTimeOffset() {
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(System.currentTimeMillis());
        offset /= 1000L * 3600L;
        return "" + offset;
    }

    /**
     * Checks only that the url has a cached entry; it ignores the entry's 10-second reuse window.
     */
    public static boolean isMaintenanceAPI(String url) {
        return maintenanceCache.containsKey(url);
    }

    /**
     * True once a server reply carried errorCode 97; handleResponse overwrites it on each later
     * server reply.
     */
    public static boolean isNeedAppUpdate() {
        return updateResponse != null;
    }

    public static void setTestMainTenance(boolean test) {
        // Makes handleResponse rewrite every later server reply to errorCode 98; it takes
        // precedence over the update test flag.
        testMaintenance = test;
        Toast.makeText(AppEnvironment.getInstance().getContext(), test ? "유지보수 On" : "유지보수 Off", 0).show();
    }

    public static void setTestUpdate(boolean test) {
        testUpdate = test;
        Toast.makeText(AppEnvironment.getInstance().getContext(), test ? "업데이트 On" : "업데이트 Off", 0).show();
    }

    public ServerRequest(Context context, String url) {
        super();

        requestTag = nextId();

        // The first request creates the client and every later one shares it, with a 5 s connect
        // timeout and a 15 s response timeout.
        if (client == null) {
            client = new com.loopj.android.http.AsyncHttpClient();
            client.setConnectTimeout(5000);
            client.setResponseTimeout(15000);
        }
        init(context, url);
    }

    // 결과가 한번만 리스너에게 전달되도록
    @Override
    public void Fire() {
        if (!fired) {
            fired = true;
            super.Fire();
            // Once removed, a later replay message for this request fails the pendingRequests
            // check in handleCommandMessage and is ignored.
            pendingRequests.remove(this);
        }
    }

    public void addJPGBitmapVariable(String key, Bitmap bmp) {
        addJPGBitmapVariable(key, bmp, 85);
    }

    /**
     * Compresses the bitmap to JPEG at the given quality (85 from the two-argument overload) and
     * attaches the bytes as a file part named image.jpg under key.
     */
    public void addJPGBitmapVariable(String key, Bitmap bmp, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        byte[] data = bos.toByteArray();
        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_COMM, "JPEG Width : " + bmp.getWidth() + ", Height : " + bmp.getHeight() + ", Quality : " + quality + ", Size : " + StringUtil.getCommaNumber(data.length));
        }
        if (params == null) {
            params = new RequestParams();
        }
        params.put(key, new ByteArrayInputStream(data), "image.jpg");
    }

    public void addPostBodyVariable(String key, String value) {
        // params is created on first use; sendRequest sends a POST when params exists and a GET
        // otherwise.
        if (params == null) {
            params = new RequestParams();
        }
        params.put(key, value);
        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_COMM, key + "=" + value);
        }
    }

    // Command 를 서버로 보내 요청함
    void sendRequest() {

        // Added before any reply can arrive, because the replay path requires membership in this
        // list.
        pendingRequests.add(this);

        // 이전 점검이나 업데이트 응답 결과를 그대로 재사용하는 경우
        if (isNeedAppUpdate()) {
            // 바로 앞선 업데이트 응답을 재사용
            if (AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_COMM, "Update Response Reused!!");
            }
            setTestResultData(updateResponse);

        } else {
            CachedResponse prevResponse = maintenanceCache.get(url);
            // A maintenance reply cached at time t is replayed for requests up to t + 9,999 ms;
            // from t + 10,000 ms the request goes to the server again.
            if (prevResponse != null && System.currentTimeMillis() - prevResponse.timestamp < 10 * 1000L) {
                // 해당 url로 10초안의 점검 응답을 재사용
                if (AppLogger.canLog) {
                    AppLogger.writeLog(AppLogger.TAG_COMM, "Maintenance Response Reused!!");
                }
                setTestResultData(prevResponse.response);
            }
        }

        // 외부에서 받은 테스트 응답 이 있는 경우에는 response handler 대신 커맨드 호출해서 결과 전송
        if (testResponse != null) {
            // Replayed replies come back as a message tagged with requestTag and are handled in
            // handleCommandMessage, not in the HTTP callbacks.
            sendDelayed(obtainMessage(requestTag, 0, 0), 10);

        } else {

            // The handler is built once per request, and its tag is what cancel uses to abort the
            // call.
            createResponseHandler();

            if (params == null) {
                client.get(context, url, responseHandler);
            } else {
                client.post(context, url, params, responseHandler);
            }
        }
    }

    void init(Context context, String url) {
        this.context = context;
        this.url = url;
        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_COMM, "JSON Request : " + url);
        }
        // Every request carries fixed os, nation and market values, the app id, language, device
        // id and its ticket, app version and hour offset. memberUid is added only when the profile
        // has a non-empty one.
        addPostBodyVariable("os", "A");
        addPostBodyVariable("appId", context.getString(R.string.pet_id));
        addPostBodyVariable("nation", "KR");
        addPostBodyVariable("market", "GS");
        addPostBodyVariable("langType", AppEnvironment.getInstance().getLangType());
        addPostBodyVariable("deviceId", DeviceIds.getOpenUDID());
        addPostBodyVariable("ticket", getTicket(DeviceIds.getOpenUDID()));
        addPostBodyVariable("version", AppEnvironment.getInstance().getVersion());
        addPostBodyVariable("timeOffset", ServerRequest.getTimeOffset());
        String memberUid = ProfileManager.getInstance().getMemberUid();
        if (!StringUtil.isEmpty(memberUid)) {
            addPostBodyVariable("memberUid", memberUid);
        }
    }

    /**
     * server is true for real HTTP replies and false for replays. Only real replies are changed by
     * the test flags and update the shared update and maintenance caches.
     */
    void handleResponse(JSONObject response, boolean server) throws JSONException {
        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_COMM, response.toString());
        }

        if (server) {
            if (testMaintenance) {
                response.put("errorCode", 98);
                response.put("errorMsg", "테스트 점검 중");
            } else if (testUpdate) {
                response.put("errorCode", 97);
                response.put("errorMsg", "테스트 업데이트");
            }
        }

        // errorCode and errorMsg are required: if either is missing, the JSONException reaches the
        // caller, which reports ERR_JSON_INVALID_FORMAT.
        resultCode = response.getInt("errorCode");
        errorMessage = response.getString("errorMsg");

        // 서버 응답인 경우에만 업데이트, 점검 응답을 저장
        if (server) {
            // Each server reply overwrites the shared update reply: a 97 stores it and any other
            // code clears it.
            updateResponse = resultCode == 97 ? response : null;
            if (resultCode == 98) {
                maintenanceCache.put(url, new CachedResponse(System.currentTimeMillis(), response));
            } else {
                // A non-98 reply for this url drops its cached maintenance reply at once, even
                // inside the 10-second window.
                maintenanceCache.remove(url);
            }
        }

        try {
            // 에러 발생한 경우 body extra 데이터가 없을 수 도 있음
            if (response.has("body")) {
                body = response.getJSONObject("body");
            }
            // The data version is the second dot-separated part of version, so "1.23" gives 23.
            // Raw data is needed when the stored version is below that. A missing version leaves
            // dataVersion and needsRawData as they were, because the exception is swallowed.
            String vstr = response.getString("version");
            String tokens[] = vstr.split("\\.");
            dataVersion = Integer.parseInt(tokens[1]);
            needsRawData = RawDataManager.getInstance().getDataVersion() < dataVersion;
        } catch (JSONException e) {
        }

        // 응답 데이터가 rawData를 로딩하기 위한 데이터이면 해당 데이터와 버전 업데이트
        if (rawDataRequest && resultCode == 0) {
            // Only the nested raw data request stores its body, and only when resultCode is 0.
            RawDataManager.getInstance().updateRawData(AppEnvironment.getInstance().getContext(), body, dataVersion);
        }
    }

    // Handler 에 전달된 메세지 처리
    @Override
    public void handleCommandMessage(Message msg) {
        // Reached only for replayed replies. A request that was cancelled or has already fired is
        // no longer in pendingRequests, so its message is ignored.
        if (msg.what == requestTag && pendingRequests.contains(this)) {
            try {
                handleResponse(testResponse, false);
            } catch (JSONException e) {
                e.printStackTrace();
                resultCode = ERR_JSON_INVALID_FORMAT;
                errorMessage = context.getResources().getString(R.string.json_err_invalid_format);
            }
            // This runs even after a parse failure, with needsRawData as it was before.
            loadRawData();
        }
    }

    void loadRawData() {
        // Fires at once unless the reply asked for newer raw data. In that case it runs one nested
        // GetRawData request and fires only when that request finishes. The nested request cannot
        // nest again because its rawDataRequest flag is set.
        if (needsRawData && !rawDataRequest) {
            rawDataCommand = new ServerRequest(AppEnvironment.getInstance().getContext(), com.qualavik.mylittlepet.core.AppUtils.getAPIUrl("GetRawData"));
            rawDataCommand.addPostBodyVariable("type", "pet,item,heart,heartReward,achievementReward,theme,app");
            rawDataCommand.rawDataRequest = true;
            rawDataCommand.setOnCommandResult(new CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    if (command.getErrorCode() == 0) {
                        Context context = AppEnvironment.getInstance().getContext();
                        // On success the current app version is saved under appVersion.
                        PrefsStore.setConfigString(context, "appVersion", AppUtils.getAppVersion(context));
                    } else {
                        // A failed raw data load replaces this request's result with the nested
                        // error code and message, even when the first reply succeeded.
                        resultCode = command.getErrorCode();
                        errorMessage = rawDataCommand.errorMessage;
                    }
                    Fire();
                }
            });
            rawDataCommand.execute();
        } else {
            Fire();
        }
    }

    void createResponseHandler() {
        if (responseHandler == null) {
            responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                    // A null JSON object on success counts as a format error and skips raw data
                    // loading.
                    if (response == null) {
                        if (AppLogger.canLog) {
                            AppLogger.writeLog(AppLogger.TAG_COMM, "No Response !!");
                        }
                        resultCode = ERR_JSON_INVALID_FORMAT;
                        errorMessage = context.getString(R.string.json_err_invalid_format);
                        Fire();
                        return;
                    }
                    try {
                        handleResponse(testResponse != null ? testResponse : response, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (AppLogger.canLog) {
                            AppLogger.writeLog(AppLogger.TAG_COMM, "JSON Parse Error !!");
                        }
                        resultCode = ERR_JSON_INVALID_FORMAT;
                        errorMessage = context.getResources().getString(R.string.json_err_invalid_format);
                        Fire();
                        return;
                    }
                    loadRawData();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable ex) {
                    if (AppLogger.canLog) {
                        AppLogger.writeLog(AppLogger.TAG_COMM, "Request Failed (" + statusCode + ") " + responseString);
                    }
                    // Status 0 maps to ERR_JSON_SERVER_NO_RESPNSE. Any other status becomes the
                    // result code, so a 500 makes getErrorMsg return the server error text
                    // followed by "(500)".
                    if (statusCode == 200) {
                        // 여기의 200 코드 메세지는 JSON 의 ErrorCode 가 아니라서 포맷 오류 메세지 지정
                        resultCode = ERR_JSON_INVALID_FORMAT;
                        errorMessage = context.getString(R.string.json_err_invalid_format);
                    } else {
                        resultCode = statusCode;
                        if (resultCode == 0) {
                            resultCode = ERR_JSON_SERVER_NO_RESPNSE;
                        }
                        errorMessage = context.getString(R.string.json_err_server_error);
                    }
                    Fire();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable ex, JSONObject errorResponse) {
                    if (AppLogger.canLog) {
                        AppLogger.writeLog(AppLogger.TAG_COMM, "Request Failed : " + statusCode);
                    }
                    if (statusCode == 200) {
                        // 여기의 200 코드 메세지는 JSON 의 ErrorCode 가 아니라서 포맷 오류 메세지 지정
                        resultCode = ERR_JSON_INVALID_FORMAT;
                        errorMessage = context.getString(R.string.json_err_invalid_format);
                    } else {
                        resultCode = statusCode;
                        if (resultCode == 0) {
                            resultCode = ERR_JSON_SERVER_NO_RESPNSE;
                        }
                        errorMessage = context.getString(R.string.json_err_server_error);
                    }
                    Fire();
                }

            };
            responseHandler.setTag(requestTag);
        }
    }

    // 요청을 취소한 경우 이벤트가 리스너에게 전달되지 않도록
    @Override
    public void cancel() {
        // Aborts the HTTP call by its tag and cancels any nested raw data request. Removing the
        // request from pendingRequests makes a queued replay message be ignored.
        if (responseHandler != null) {
            client.cancelRequestsByTAG(responseHandler.getTag(), true);
            responseHandler = null;
        }
        if (rawDataCommand != null) {
            rawDataCommand.cancel();
            rawDataCommand = null;
        }
        pendingRequests.remove(this);
    }

    // 리퀘스트 실행
    @Override
    public void execute() {
        sendRequest();
    }

    public JSONObject getBody() {
        return body;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public String getErrorMsg() {
        // Appends the code to failures: resultCode 3002 gives the message followed by "(3002)",
        // and success gives the message alone.
        return resultCode == 0 ? errorMessage : errorMessage + "(" + resultCode + ")";
    }

    public String getUrl() {
        return url;
    }

    /**
     * Loads a test reply from an app asset, read in 4 KB chunks; it takes effect only if called
     * before execute. Invalid JSON sets the test reply to null, so the request goes to the
     * network. If the asset can't be opened, the test reply is left unchanged.
     */
    public void setTestResult(String filename) {
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(filename);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (true) {
                int readed = is.read(buf);
                if (readed == -1) {
                    break;
                }
                buffer.write(buf, 0, readed);
            }
            JSONObject response = null;
            try {
                response = new JSONObject(buffer.toString());
            } catch (JSONException e) {
            }
            setTestResultData(response);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileUtils.safeCloseInputStream(is);
    }

    public void setTestResultData(JSONObject response) {
        testResponse = response;
    }

    /**
     * Pairs a maintenance reply with the time it was received, for the 10-second reuse check in
     * sendRequest.
     */
    class CachedResponse {
        long timestamp;
        JSONObject response;

        public CachedResponse(long timestamp, JSONObject response) {
            super();
            this.timestamp = timestamp;
            this.response = response;
        }
    }

}
