/*
 * Keeps the user's pets as a UserPetInfo array, stored under the "pets" section through the base
 * class's load and save. Server JSON either replaces the array or merges into it by object id, and
 * the raw list is then passed to HeartManager. Whether a pet is at home is not kept in the array
 * but in a per-pet boolean preference keyed by object id, and setting it dispatches an event.
 * Queries filter the array by status code (1, 2 or 3), room number and pet id, and badge counts
 * for ids 2010 to 2013 are combined. Two methods pick a random news text from a NewsManager
 * section.
 */
package com.qualavik.mylittlepet.data.state;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.Time;

import app.command.EventDispatcher;
import app.util.JsonUtils;
import app.util.PrefsStore;
import app.util.StringUtil;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.HeartManager;
import com.qualavik.mylittlepet.core.NewsCountManager;
import com.qualavik.mylittlepet.core.NewsManager;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.RawDataManager;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.data.UserPetInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PetListSection extends PersistentSection {
    /**
     * readState always assigns a non-null, possibly empty array, and applyJson only ever swaps in
     * a fresh array.
     */
    UserPetInfo[] pets;

    public UserPetInfo[] getMyPetInfos() {
        return pets;
    }

    @Override
    protected void writeState(Bundle state) {
        // Saved under "userPetInfos", the same key readState reads back.
        state.putParcelableArray("userPetInfos", pets);
    }

    @Override
    protected void applyJson(JSONObject data, boolean replaceAll) {
        // If the JSON has no "data" array, neither the pets nor the heart info change.
        JSONArray petList = JsonUtils.getJsonArray(data, "data");
        if (petList != null) {
            String strIsAll = JsonUtils.getJsonString(data, "isAll");
            // The replaceAll argument is overwritten here: only an explicit "N" in "isAll" gives a
            // merge, and a missing or any other value replaces the whole list.
            if ("N".equals(strIsAll)) {
                replaceAll = false;
            }
            else {
                replaceAll = true;
            }
            int length = petList.length();
            // Every newly built entry gets the first existing pet's last feed time, or the current
            // time when there are no pets yet.
            long lastFeedTime = System.currentTimeMillis();
            if (pets != null && pets.length > 0)
                lastFeedTime = pets[0].getLastFeedTime();

            // On replace, the array is rebuilt in JSON order and pets absent from the JSON are
            // dropped.
            if (replaceAll) {
                pets = new UserPetInfo[length];
                int i;
                for (i = 0; i < length; i ++) {
                    pets[i] = new UserPetInfo(JsonUtils.getJsonObject(petList, i), lastFeedTime);
                }
            }
            else {
                ArrayList<UserPetInfo> newList = new ArrayList<UserPetInfo>();
                for (UserPetInfo info : this.pets) {
                    newList.add(info);
                }
                for (int i = 0; i < length; i ++) {
                    UserPetInfo info = new UserPetInfo(JsonUtils.getJsonObject(petList, i), lastFeedTime);
                    // On merge, a pet with a known object id is replaced in place and an unknown
                    // one is appended; for example, existing [A, B] and incoming [B', C] give [A,
                    // B', C].
                    int index = indexOfPet(newList, info.getObjId());
                    if (index == -1) {
                        newList.add(info);
                    }
                    else {
                        newList.remove(index);
                        newList.add(index, info);
                    }
                }
                pets = newList.toArray(new UserPetInfo[0]);
            }

            // Heart info is updated from the same JSON array in both modes, after the pet array is
            // set.
            HeartManager.getInstance().updatePetHeartInfo(petList);
        }
    }

    @Override
    protected void readState(Bundle state) throws Throwable {
        // A null Bundle, which loadFromFile passes after a failed read, yields an empty array.
        Parcelable[] paParcels = (state == null) ? null : state.getParcelableArray("userPetInfos");
        int petCount = (paParcels == null) ? 0 : paParcels.length;
        pets = new UserPetInfo[petCount];
        for (int i = 0; i < petCount; i ++) {
            // A non-UserPetInfo element throws here; loadFromFile catches it and retries with a
            // null Bundle, leaving an empty list.
            pets[i] = (UserPetInfo)paParcels[i];
        }
        // Duplicates are removed on every load, and this can write the file again.
        checkDuplicated();
    }

    @Override
    public String getSectionKey() {
        return "pets";
    }

    public boolean hasMyPet() {
        if (pets == null || pets.length == 0)
            return false;
        // Only the first pet's status decides the answer.
        return pets[0].getStatus() == 1;
    }

    public boolean hasHeartPet(String petId) {
        for (UserPetInfo pet : pets) {
            if (petId.equals(pet.getPetId()) && "H".equals(pet.getAdopt())) {
                return true;
            }
        }
        return false;
    }
    public boolean hasPetId(String petId) {
        if (pets == null)
            return false;
        for (UserPetInfo pet : pets) {
            if (petId.equals(pet.getPetId()))
                return true;
        }
        return false;
    }
    public int getHomePetCount() {
        if (pets == null)
            return 0;
        int count = 0;
        for (int i = 0; i < pets.length; i ++) {
            UserPetInfo pet = pets[i];
            // The at-home flag is read from preferences once for each pet.
            if (pet.getStatus() == 1 && isPetAtHome(pet.getObjId()))
                count ++;
        }
        return count;
    }

    public UserPetInfo getMyFirstHomePet() {
        if (pets == null)
            return null;
        for (UserPetInfo pet : pets) {
            // Unlike getFirstHomePetInfo(true), status is not checked here.
            if (isPetAtHome(pet.getObjId())) {
                return pet;
            }
        }
        return null;
    }

    // 홈에 나와 있는 첫 펫 (mineOnly 이면 내 펫(status 1)만)
    public UserPetInfo getFirstHomePetInfo(boolean mineOnly) {
        if (pets == null)
            return null;
        for (UserPetInfo pet : pets) {
            if ((!mineOnly || pet.getStatus() == 1) && isPetAtHome(pet.getObjId())) {
                return pet;
            }
        }
        return null;
    }
    public UserPetInfo getUnnamedPetInfo() {
        // Scans from the end, so the last status-3 pet in the array is returned.
        for (int i = pets.length -1 ; i >= 0; i --) {
            if (pets[i].getStatus() == 3)
                return pets[i];
        }
        return null;
    }

    public UserPetInfo getFriendGiftPet() {
        for (int i = 0; i < pets.length; i ++) {
            UserPetInfo pet = pets[i];
            // A gift pet needs status 2 and a non-empty friend uid.
            if (pet.getStatus() == 2 && !StringUtil.isEmpty(pet.getFriendUid()))
                return pet;
        }
        return null;
    }
    public int getMyBadgeCount(String petId) {
        return countBadgesFor(petId, true);
    }

    /**
     * Counts status-1 pets with this id and raises any non-zero count to 5 when the raw pet data
     * needs hearts. With followingRule, ids 2010 to 2013 share counts, and the nested calls pass
     * false so they never recurse again. For example, with two 2011 pets, one 2012 pet and no
     * heart requirement, "2011" gives 2 + 1 + 0 = 3, and "2010" also gives 3 because its own count
     * is replaced by the sum.
     */
    protected int countBadgesFor(String petId, boolean followingRule) {
        if (pets == null)
            return 0;
        int count = 0;
        for (int i = 0; i < pets.length; i ++) {
            UserPetInfo pi = pets[i];
            if (pi.getStatus() == 1 && petId.equals(pi.getPetId()))
                count ++;
        }

        // 하트가 필요한 펫을 하나라도 가지고 있으면 배지 수를 5로 한다.
        if (count > 0) {
            RawDataPet petData = RawDataManager.getInstance().findPetData(petId);
            if (petData != null && petData.getHeartCnt() > 0)
                count = 5;
        }
        if (followingRule) {
            if ("2010".equals(petId)) {
                int cnt2011 = countBadgesFor("2011", false);
                int cnt2012 = countBadgesFor("2012", false);
                int cnt2013 = countBadgesFor("2013", false);
                count = cnt2011 + cnt2012 + cnt2013;
            }
            else if ("2011".equals(petId)) {
                count += countBadgesFor("2012", false);
                count += countBadgesFor("2013", false);
            }
            else if ("2012".equals(petId)) {
                count += countBadgesFor("2011", false);
                count += countBadgesFor("2013", false);
            }
            else if ("2013".equals(petId)) {
                count += countBadgesFor("2011", false);
                count += countBadgesFor("2012", false);
            }
        }
        return count;
    }

    public UserPetInfo[] getVisiblePetInfos(int roomNo) {
        ArrayList<UserPetInfo> petList = new ArrayList<UserPetInfo>();
        for (UserPetInfo info : pets) {
            // Only status-1 pets in the given room are returned, in array order.
            if (info.getStatus() == 1 && info.getRoomNo() == roomNo) {
                petList.add(info);
            }
        }
        return petList.toArray(new UserPetInfo[0]);
    }

    public UserPetInfo[] getVisiblePetInfos() {
        ArrayList<UserPetInfo> petList = new ArrayList<UserPetInfo>();
        for (UserPetInfo info : pets) {
            if (info.getStatus() == 1) {
                petList.add(info);
            }
        }
        return petList.toArray(new UserPetInfo[0]);
    }

    /**
     * A linear search by object id that returns -1 when none matches; petUid must not be null.
     */
    int indexOfPet(ArrayList<UserPetInfo> petList, String petUid) {
        int count = petList.size();
        for (int i = 0; i < count; i ++) {
            UserPetInfo info = petList.get(i);
            if (petUid.equals(info.getObjId()))
                return i;
        }
        return -1;
    }

    public UserPetInfo getInteractiveHomePet() {
        if (pets == null)
            return null;
        int petCount = pets.length;
        // Starts at a random index and wraps around, so each pet is checked once; for example, 4
        // pets with start 2 are visited as 2, 3, 0, 1. With fewer than 2 pets the start is 0.
        int startIndex = petCount < 2 ? 0 : AppUtils.getRandomInt(petCount);
        for (int i = 0; i < petCount; i ++) {
            int index = (startIndex + i) % petCount;
            UserPetInfo info = pets[index];
            // The at-home check goes through ProfileManager.getPets() rather than this instance's
            // own isPetAtHome.
            if (info.getStatus() == 1 && ProfileManager.getPets().isPetAtHome(info.getObjId())) {
                if ("1021".equals(info.getPetId()))
                    continue; // 1021 펫은 제외한다.
                return info;
            }
        }
        return null;
    }
    public void checkDuplicated() {
        if (pets == null || pets.length == 0)
            return;
        // Keeps the first pet for each object id and preserves the order.
        HashMap<String, Boolean> uidMap = new HashMap<String, Boolean>();
        ArrayList<UserPetInfo> newList = new ArrayList<UserPetInfo>();
        for (UserPetInfo pet : pets) {
            if (!uidMap.containsKey(pet.getObjId())) {
                newList.add(pet);
                uidMap.put(pet.getObjId(), true);
            }
        }
        // The file is written only when at least one duplicate was removed.
        if (newList.size() != pets.length) {
            pets = newList.toArray(new UserPetInfo[0]);
            saveToFile(AppEnvironment.getInstance().getContext());
        }
    }

    // 집에 있는 펫이 하나도 없으면 첫 번째 내 펫을 집으로 보낸다.
    public void checkNoHomePetsState() {
        if (pets == null)
            return;
        int count = 0;
        int totalNo = pets.length;
        // Counts at-home pets of any status, but only a status-1 pet is sent home below.
        for (int i = 0; i < totalNo; i ++) {
            if (isPetAtHome(pets[i].getObjId()))
                count ++;
        }
        if (count != 0)
            return;
        for (int i = 0; i < totalNo; i ++) {
            UserPetInfo info = pets[i];
            if (info.getStatus() != 1)
                continue;
            // This also writes the preference and dispatches event 80.
            setIsPetAtHome(info.getObjId(), true);
            break;
        }
    }
    public UserPetInfo[] getRoomPetInfos(int roomNo) {
        ArrayList<UserPetInfo> petList = new ArrayList<UserPetInfo>();
        // Unlike getVisiblePetInfos, pets of every status in the room are returned.
        for (UserPetInfo info : pets) {
            if (info.getRoomNo() == roomNo)
                petList.add(info);
        }
        return petList.toArray(new UserPetInfo[0]);
    }

    public UserPetInfo findMyPetInfoFromPetUid(String petUid) {
        int paCount = pets.length;
        for (int i = 0; i < paCount; i ++) {
            if (pets[i].getObjId().equals(petUid))
                return pets[i];
        }
        return null;
    }
    public boolean isPetAtHome(String petUid) {
        // The preference key is "mypet." + uid + ".at_home", and it defaults to false.
        return PrefsStore.getConfigBool(AppEnvironment.getInstance().getContext(), "mypet." + petUid + ".at_home", false);
    }
    public void setIsPetAtHome(String petUid, boolean newVal) {
        PrefsStore.setConfigBool(AppEnvironment.getInstance().getContext(), "mypet." + petUid + ".at_home", newVal);
        // Dispatches 80 when set to true and 81 when set to false, with the uid as the payload,
        // even if the value did not change.
        EventDispatcher.getInstance().dispatchEvent(newVal ? 80 : 81, petUid);
    }


    public String getRandomPetInfo(String section) {
        JSONArray petInfos = NewsManager.getInstance().getNewsList(section);
        if (petInfos == null)
            return null;
        int count = petInfos.length();
        if (count == 0)
            return null;
        // With one entry, no random number is drawn.
        int random = (count == 1) ? 0 : AppUtils.getRandomInt(count);
        JSONObject jsInfo = JsonUtils.getJsonObject(petInfos, random);
        return JsonUtils.getJsonString(jsInfo, "text");
    }

    public String getRandomAvailablePetInfo(String section) {
        JSONArray petInfos = NewsManager.getInstance().getNewsList(section);
        if (petInfos == null)
            return null;
        int count = petInfos.length();
        if (count == 0)
            return null;
        Time tmNow = new Time();
        tmNow.setToNow();
        // Today is built as zero-padded year, month and day, and month is +1 because Time.month is
        // zero-based. Plain string comparison then orders it like a date against beginDate and
        // endDate in the same eight-digit form.
        String today = String.format("%04d%02d%02d", tmNow.year, tmNow.month + 1, tmNow.monthDay);
        int random = (count == 1) ? 0 : AppUtils.getRandomInt(count);
        // Walks all entries once from a random start. An undated entry needs only the expression
        // check, while a dated one needs today on or after beginDate and, if endDate is set, on or
        // before it. Entries that start in the future fall through.
        for (int i = 0; i < count; i ++) {
            int index = (random + i) % count;
            JSONObject jsInfo = JsonUtils.getJsonObject(petInfos, index);
            String beginDate = JsonUtils.getJsonString(jsInfo, "beginDate");
            if (StringUtil.isEmpty(beginDate)) {
                String text = JsonUtils.getJsonString(jsInfo, "text");
                // Entries whose text fails the news-count expression check are skipped.
                if (!NewsCountManager.getInstance().checkNewsExpression(text)) {
                    continue;
                }
                return JsonUtils.getJsonString(jsInfo, "text");
            }
            if (today.compareTo(beginDate) >= 0) {
                String endDate = JsonUtils.getJsonString(jsInfo, "endDate");
                if (endDate != null && today.compareTo(endDate) > 0)
                    continue;
                String text = JsonUtils.getJsonString(jsInfo, "text");
                if (!NewsCountManager.getInstance().checkNewsExpression(text)) {
                    continue;
                }
                return JsonUtils.getJsonString(jsInfo, "text");
            }
        }
        // Null is returned when every entry was rejected.
        return null;
    }
}
