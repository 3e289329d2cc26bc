package device;

import android.content.Context;

import app.util.PrefsStore;

import java.util.UUID;

// 기기 식별자: 처음 한 번 만들어 Config 설정에 보관하고 이후 같은 값을 쓴다 (sync 전에는 null)
public class DeviceIds {
    static final String PREF_KEY = "openUDID";
    static volatile String openUDID;

    public static void sync(Context context) {
        String id = PrefsStore.getConfigString(context, PREF_KEY, null);
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString().replace("-", "");
            PrefsStore.setConfigString(context, PREF_KEY, id);
        }
        openUDID = id;
    }

    public static String getOpenUDID() {
        return openUDID;
    }
}
