/*
 * Holds the member uid, heart count, cookie count and registration time, stored under the
 * "profile" section. JSON updates touch only the keys that are present, turn regDate into
 * milliseconds, and copy a changed member uid into preferences. The setters save and dispatch
 * EVTID_PROFILE_CHANGED only when the value really changes. Heart getters add HeartManager's
 * pending count to the stored value.
 */
package com.qualavik.mylittlepet.data.state;

import android.content.Context;
import android.os.Bundle;

import app.command.EventDispatcher;
import app.util.JsonUtils;
import app.util.PrefsStore;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.HeartManager;

import org.json.JSONObject;

public class ProfileSection extends PersistentSection {
    String memberUid;
    long heart, regDate; // regDate 단위 : millisecond
    int cookieCount; // 쿠키 갯수

    @Override
    protected void writeState(Bundle state) {
        state.putString("memberUid", memberUid);
        state.putInt("cookieCount", cookieCount);
        state.putLong("regDate", regDate);
        state.putLong("heart", heart);
    }

    @Override
    protected void applyJson(JSONObject data, boolean replaceAll) {
        // Keys missing from the JSON keep their old values, and replaceAll is ignored.
        if (data.has("memberUid"))
            memberUid = JsonUtils.getJsonString(data, "memberUid", null);
        if (data.has("heart"))
            heart = JsonUtils.getJsonLong(data, "heart", 0L);
        if (data.has("cookie"))
            cookieCount = JsonUtils.getJsonInt(data, "cookie", 0);
        if (data.has("regDate"))
            regDate = JsonUtils.getJsonLong(data, "regDate", 0L) * 1000;  // regDate는 초 단위, milli second로 변환한다.

        Context ctx = AppEnvironment.getInstance().getContext();
        String oldUid = PrefsStore.getStrValue(ctx, "memberUid", null);
        // Preferences are written only when the uid is non-null and differs from the stored one.
        if (memberUid != null && !memberUid.equals(oldUid)) {
            // memberUid가 바뀌었을 경우... 저장시킨다.
            PrefsStore.setStrValue(ctx, "memberUid", memberUid);
        }
    }

    @Override
    protected void readState(Bundle state) throws Throwable {
        // Missing keys read back as null or 0 through the Bundle defaults.
        memberUid = state.getString("memberUid");
        regDate = state.getLong("regDate");
        cookieCount = state.getInt("cookieCount");
        heart = state.getLong("heart");
    }

    public int getCookieCount() {
        return this.cookieCount;
    }

    public String getMemberUid() {
        return this.memberUid;
    }

    public long getHeart() {
        // Pending hearts are added but not stored; for example, 10 stored and 3 pending give 13,
        // while the heart field stays 10.
        return this.heart + HeartManager.getInstance().getPendingHeartCount();
    }

    public String getHeartCountString() {
        return AppUtils.getHeartCountString(this.heart + HeartManager.getInstance().getPendingHeartCount());
    }

    public long getRegDate() {
        return regDate;
    }

    public void setCookieCount(int cookieCount) {
        // An unchanged value causes no file write and no event.
        if (this.cookieCount != cookieCount) {
            this.cookieCount = cookieCount;
            saveToFile(AppEnvironment.getInstance().getContext());
            EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_PROFILE_CHANGED, null);
        }
    }

    public void setHeart(long heart) {
        // setHeart replaces only the stored part, so pending hearts are still added on top when
        // read.
        if (this.heart != heart) {
            this.heart = heart;
            saveToFile(AppEnvironment.getInstance().getContext());
            EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_PROFILE_CHANGED, null);
        }
    }

    @Override
    public String getSectionKey() {
        return "profile";
    }
}
