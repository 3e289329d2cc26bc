/*
 * Records when the user last touched a pet, in milliseconds, and stores it in a file of its own.
 * Touch times come from server time, and they are saved by needNoTouchEvent or by a later
 * saveToFile. needNoTouchEvent reports when more than an hour has passed since the recorded time.
 * hasNoPetTouchToday compares calendar days shifted back by five hours. applyJson does nothing, so
 * update only saves.
 */
package com.qualavik.mylittlepet.data.state;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.ServerTime;

import org.json.JSONObject;

public class UserActionSection extends PersistentSection {
    long lastTouchPetDate;

    @Override
    protected String getFilePath(Context ctx) {
        // A fixed file name replaces the base path, so the section key plays no part in the path.
        return ctx.getFilesDir() + "/userAction.dat";
    }

    @Override
    protected void writeState(Bundle state) {
        state.putLong("lastTouchPetDate", lastTouchPetDate);
    }

    @Override
    protected void applyJson(JSONObject data, boolean replaceAll) {
    }

    @Override
    protected void readState(Bundle state) throws Throwable {
        lastTouchPetDate = state.getLong("lastTouchPetDate");
    }

    /**
     * file name에 대한 section key 값을 반환한다. 이 section은 파일경로를 직접 정하므로 빈 문자열을 반환한다.
     *
     * @return 빈 문자열
     */
    @Override
    public String getSectionKey() {
        return "";
    }

    public void updateTouchPetTime() {
        updateTouchPetTime(0);
    }
    public void updateTouchPetTime(long diff) {
        // Only memory changes here, and nothing is saved.
        lastTouchPetDate = ServerTime.getCurrentServerTime() + diff;
    }
    public boolean needNoTouchEvent(long tm, Time tmTouch) {
        boolean noTouch = false;
        // Zero means never recorded: the first call stores tm, saves, and returns false.
        if (lastTouchPetDate == 0) {
            // 최초 인 경우
            lastTouchPetDate = tm;
            saveToFile(AppEnvironment.getInstance().getContext());
        }
        else {
            // The gap must exceed 3,600,000 ms; a gap of exactly one hour returns false and keeps
            // the old time.
            if (tm - lastTouchPetDate > 1000 * 60 * 60) {
                lastTouchPetDate = tm;
                saveToFile(AppEnvironment.getInstance().getContext());
                return true;
            }
        }
        return noTouch;
    }
    public boolean hasNoPetTouchToday() {
        Time tmTouch = new Time();
        // Shifting both times back five hours moves the day boundary to 05:00, so a touch at 04:30
        // counts toward the previous day.
        tmTouch.set(lastTouchPetDate - 5 * 1000 * 60 * 60); // 5시를 기준으로 다음날로 계산한다...

        Time tmNow = new Time();
        tmNow.set(ServerTime.getCurrentServerTime() - 5 * 1000 * 60 * 60); // 5시를 기준으로 다음날로 계산한다...

        // Only month and day are compared, not the year.
        if (tmTouch.month != tmNow.month || tmTouch.monthDay != tmNow.monthDay)
            return true;
        return false;
    }

}
