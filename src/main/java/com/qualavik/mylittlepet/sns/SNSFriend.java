/*
 * Holds a social-network friend or the signed-in user. It keeps the base identity fields from
 * UserInfoBase, a profile picture URL, a member uid, and comma-separated pet id and pet name
 * lists. Instances come from a social profile JSON, a FirebaseUser, a Parcel or a Bundle, and
 * updateInfo later fills the member and pet fields from another JSON. Bundle keys are prefixed
 * with a key from the caller; arrays add a "_count" entry and an index suffix per element. The
 * Parcel form writes the four extra strings after the base fields in a fixed order.
 */
package com.qualavik.mylittlepet.sns;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;
import app.util.StringUtil;

import com.qualavik.mylittlepet.data.UserInfoBase;
import com.qualavik.mylittlepet.core.AppUtils;
import com.google.firebase.auth.FirebaseUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class SNSFriend extends UserInfoBase {
    String profileUrl;
    String memberUid;
    String petIds, petNames;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public SNSFriend createFromParcel(Parcel in) {
            return new SNSFriend(in);
        }
        public SNSFriend[] newArray(int size) {
            return new SNSFriend[size];
        }
    };

    public SNSFriend(JSONObject json, SNSLoginActivity.SNSType snsType) {
        super(json);

        // Google profiles carry the URL at the top level, while Facebook nests it under
        // picture.data.url. SNSType.None leaves profileUrl unset.
        switch ( snsType ) {
            case Google:
                profileUrl = JsonUtils.getJsonString(json, "profileUrl");
                break;
            case Facebook:
                JSONObject pix = JsonUtils.getJsonObject(json, "picture");
                JSONObject data = JsonUtils.getJsonObject(pix, "data");
                profileUrl = JsonUtils.getJsonString(data, "url");
                break;
        }
    }

    public SNSFriend(FirebaseUser firebaseUser) {
        // The email becomes objId, which getUid hashes and Bundle storage saves under "_email".
        objId = firebaseUser.getEmail();
        name = firebaseUser.getDisplayName();
        profileUrl = firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : null;
    }

    public SNSFriend(android.os.Parcel src) {
        super(src);
    }

    static public SNSFriend restoreInstanceState(Bundle bundle, String key) {
        return new SNSFriend(bundle, key);
    }

    static public SNSFriend[] restoreInstanceStates(Bundle bundle, String key) {
        // A missing count reads as 0 by Bundle's default, giving an empty array. Entries are read
        // from keys such as "friends_0_email" for the key "friends".
        int count = bundle.getInt(key + "_count");
        if ( count == 0 ) {
            return new SNSFriend[0];
        }

        SNSFriend[] array = new SNSFriend[count];
        for (int i=0; i<count; i++) {
            SNSFriend info = SNSFriend.restoreInstanceState(bundle, key + "_" + i);
            array[i] = info;
        }
        return array;
    }

    static public void saveInstanceState(Bundle bundle, SNSFriend[] array, String key) {
        // A null array writes no count, so restoring it later yields an empty array, not null.
        if ( array == null ) {
            return;
        }

        int count = array.length;
        bundle.putInt(key + "_count", count);

        for (int i=0; i<count; i++) {
            SNSFriend buddy = array[i];
            buddy.saveInstanceState(bundle, key+"_"+i);
        }
    }
    @Override
    protected String getIdKey() {
        return "id";
    }

    @Override
    protected void readFromParcel(Parcel src) {
        // The fields are read in the same order writeToParcel writes them; changing one side
        // requires changing the other.
        super.readFromParcel(src);
        profileUrl = src.readString();
        memberUid = src.readString();
        petIds = src.readString();
        petNames = src.readString();
    }

    public String getMemberUid() {
        return memberUid;
    }

    @Override
    public String getName() {
        if ( !StringUtil.isEmpty(name) ) {
            return name;
        }

        // 이름이 없으면 애완동물 이름 중 첫번째 이름으로 펫머디로 표기한다.
        String petId = null;
        if ( petIds != null && petIds.length() > 0 ) {
            petId = petIds.split(",")[0];
        }

        String petName = null;
        if ( petNames != null && petNames.length() > 0 ) {
            petName = petNames.split(",")[0];
        }
        return AppUtils.getPetParentName(petId, petName, false);
    }

    public String getPetIds() {
        return petIds;
    }

    public String getPetNames(boolean brief) {
        if ( !brief ) {
            return petNames;
        }
        if ( StringUtil.isEmpty(petNames) ) {
            return "";
        }

        // Brief : 3개 까지만 나열한다.
        String names = null;
        // Keeps the first three names and counts the rest. "A,B,C,D,E" gives "A,B,C 외 2마리", and a
        // list of three or fewer is returned joined by commas with no suffix.
        String[] array = petNames.split(",");
        int loop = 0;
        for (String str : array) {
            if ( loop++ == 0 ) {
                names = str;
                continue;
            }

            names += "," + str;
            if ( loop == 3 ) {
                break;
            }
        }
        if ( array.length > 3) {
            names += " 외 " + (array.length - 3) + "마리";
        }

        return names;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getUid() {
        String email = getObjId();
        if ( StringUtil.isEmpty(email) ) {
            return null;
        }

        // Hashes the email's bytes in the platform default charset with SHA-1 and returns 40
        // lowercase hex characters; it returns an empty string if SHA-1 is unavailable.
        byte[]buf = email.getBytes();
        String strUid = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(buf);
            for (int i=0; i<hash.length; i++) {
                strUid += (String.format("%02x", hash[i]));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return strUid;
    }

    public boolean hasPet(String petId) {
        return petIds != null ? StringUtil.containsString(petIds, petId, 0) : false;
    }

    public void saveInstanceState(Bundle bundle, String key) {
        bundle.putString(key + "_email", getObjId());
        // Saves getName(), which may be the pet-based fallback, so a restored copy keeps that text
        // as its real name.
        bundle.putString(key + "_name", getName());
        bundle.putString(key + "_profileUrl", profileUrl);
        bundle.putString(key + "_memberUid", memberUid);
        bundle.putString(key + "_petIds", petIds);
        bundle.putString(key + "_petNames", petNames);
    }

    public void updateInfo(JSONObject json) {
        memberUid = JsonUtils.getJsonString(json, "memberUid");
        String newName = JsonUtils.getJsonString(json, "name");
        // The name is replaced only by a non-empty value, while memberUid and the pet lists are
        // always overwritten.
        if ( newName != null && newName.length() > 0 ) {
            name = newName;
        }
        petIds = JsonUtils.getJsonString(json, "petIds");
        petNames = JsonUtils.getJsonString(json, "petNames");
    }

    public SNSFriend(Bundle b, String key) {
        objId = b.getString(key + "_email");
        name = b.getString(key + "_name");
        profileUrl = b.getString(key + "_profileUrl");
        memberUid = b.getString(key + "_memberUid");
        petIds = b.getString(key + "_petIds");
        petNames = b.getString(key + "_petNames");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The strings must stay in the order readFromParcel reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(profileUrl);
        dest.writeString(memberUid);
        dest.writeString(petIds);
        dest.writeString(petNames);
    }
}
