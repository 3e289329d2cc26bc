/*
 * Records one interactive prompt about a pet: the remote pet uid, a pet resource id, the alarm
 * time and an index into a string-array resource named after that resource id. Each array entry is
 * a '|'-separated line. Its fields 3 and 5 give the yes and no scenarios, and its optional fields
 * 6 and 7 give the actions run on a yes or no answer. The scenario and action methods each reload
 * the array through the app context on every call. performAction turns an action string into a URL
 * launch, a pet detail screen or a main menu screen.
 */
package com.qualavik.mylittlepet.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppUtils;
import app.util.DateFormatter;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.ui.main.MainActivity;

public class InteractiveLog implements Parcelable {

    String petUid;
    String petId;
    long time;
    int resIndex;

    public String getPetId() {
        return petId;
    }

    public String getPetUid() {
        return petUid;
    }

    public int getResIndex() {
        return resIndex;
    }

    public long getTime() {
        return time;
    }

    public InteractiveLog(String remoteUid, String resId, long alarmTime, int index) {
        petUid = remoteUid;
        petId = resId;
        time = alarmTime;
        resIndex = index;
    }

    public static String[] getInfoStringArray(Context context, String resId) {
        Resources res = context.getResources();

        String key = "interactive_info_" + resId;
        // getIdentifier returns 0 when no array named interactive_info_<resId> exists, and in that
        // case null is returned.
        int strArrayId = res.getIdentifier(key, "array", context.getPackageName());
        if(strArrayId == 0) {
            return null;
        }

        return res.getStringArray(strArrayId);
    }

    public void updateInfo(String newRemoteUid, String newPetId, int newIndex)
    {
        petUid = newRemoteUid;
        petId = newPetId;
        resIndex = newIndex;
    }

    protected InteractiveLog(Parcel in) {
        petUid = in.readString();
        petId = in.readString();
        time = in.readLong();
        resIndex = in.readInt();
    }

    public void yesAction() {
        Context context = AppEnvironment.getInstance().getContext();
        String[] infoStr = getInfoStringArray(context, petId);
        // Assumes that petId names an existing array and that resIndex lies within it; otherwise
        // this line throws. The other three lookup methods rely on the same precondition.
        String infoLine = infoStr[resIndex];
        String[] msgBlocks = infoLine.split("\\|");
        // A line with seven blocks has only a yes action, while one with eight has both, for
        // example a|b|c|yes|d|no|act1|act2.
        if(msgBlocks.length >= 7)
        {
            String action = msgBlocks[6];
            performAction(context, action);
        }
    }

    public String getYesScenario()
    {
        Context context = AppEnvironment.getInstance().getContext();
        String[] infoStr = getInfoStringArray(context, petId);
        String infoLine = infoStr[resIndex];
        String[] msgBlocks = infoLine.split("\\|");
        return msgBlocks[3];
    }

    public String getNoScenario()
    {
        Context context = AppEnvironment.getInstance().getContext();
        String[] infoStr = getInfoStringArray(context, petId);
        String infoLine = infoStr[resIndex];
        String[] msgBlocks = infoLine.split("\\|");
        return msgBlocks[5];
    }

    public void noAction() {
        Context context = AppEnvironment.getInstance().getContext();
        String[] infoStr = getInfoStringArray(context, petId);
        String infoLine = infoStr[resIndex];
        String[] msgBlocks = infoLine.split("\\|");
        if(msgBlocks.length >= 8)
        {
            String action = msgBlocks[7];
            performAction(context, action);
        }
    }

    void performAction(Context context, String action)
    {
        // Null or one-character actions do nothing.
        if(action == null || action.length() < 2)
            return;

        // The checks run in order, so anything containing "://" is opened as a URL even if it also
        // ends in petDetail.
        if(action.contains("://"))		/* URI로 나옴 */
            AppUtils.executeUrl(context, action);
        else if(action.endsWith("petDetail")) {
            // Finds the user's own pet by petUid to get its id; this local petId shadows the
            // field.
            String petId = ProfileManager.getPets().findMyPetInfoFromPetUid(petUid).getPetId();
            MainActivity.startPetDetail(context, petId);
        } else
            MainActivity.startMainMenu(context, action);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(petUid);
        dest.writeString(petId);
        dest.writeLong(time);
        dest.writeInt(resIndex);
    }

    @Override
    public String toString() {
        return petUid + " | " + DateFormatter.getDateTimeString(time) + " | " + resIndex;
    }

    public static final Creator<InteractiveLog> CREATOR = new Creator<InteractiveLog>() {
        @Override
        public InteractiveLog createFromParcel(Parcel in) {
            return new InteractiveLog(in);
        }

        @Override
        public InteractiveLog[] newArray(int size) {
            return new InteractiveLog[size];
        }
    };
}
