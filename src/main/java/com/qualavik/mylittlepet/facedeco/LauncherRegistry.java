package com.qualavik.mylittlepet.facedeco;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import app.command.BackgroundCommand;
import com.qualavik.mylittlepet.core.AppEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 설치된 홈 런처 앱 목록. 메인 스레드에서 매초 읽으므로 완성된 map 으로 교체한다.
 */
public class LauncherRegistry extends BackgroundCommand {
    public static volatile Map<String, String> launcherMap = null;

    public LauncherRegistry() {
        super();
    }

    @Override
    public void handleCommand() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = AppEnvironment.getInstance().getContext().getPackageManager().queryIntentActivities(intent, 0);
        HashMap<String, String> map = new HashMap<String, String>();
        for (ResolveInfo info : list) {
            map.put(info.activityInfo.packageName, info.activityInfo.name);
        }
        launcherMap = map;
    }
}
