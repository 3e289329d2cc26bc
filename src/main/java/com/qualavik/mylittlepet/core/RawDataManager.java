/*
 * Holds the app's reference catalog: pet definitions, heart tables and two lists of other-app
 * entries, one served to the English version, plus the data version they came from. Fresh data
 * arrives as JSON through updateRawData. That method parses it, writes it to raw.dat as a Bundle
 * and, through loadFromJson, dispatches EVTID_RAWDATA_CHANGED. init reloads the same file at
 * startup. The Bundle stores each pet and heart table under an indexed key prefix with a count
 * key, and stores the app lists as parcelable arrays. Lookups are linear scans that return null
 * when nothing matches or the arrays are unset.
 */
package com.qualavik.mylittlepet.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.HeartTable;
import com.qualavik.mylittlepet.data.OtherAppInfo;
import com.qualavik.mylittlepet.data.RawDataBase;
import com.qualavik.mylittlepet.data.RawDataPet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.StringUtil;
import app.command.EventDispatcher;

public class RawDataManager {
    static RawDataManager instance = null;
    public static RawDataManager getInstance()
    {
        if(instance ==null)
            instance = new RawDataManager();
        return instance;
    }

    String getFilePath(Context ctx)
    {
        return ctx.getFilesDir() + "/raw.dat";
    }

    /**
     * Selects which of a pet's URLs getResourceUrl returns.
     */
    public enum ResourceType {
        Info
        ,Scenario
        ,Media
    }

    int dataVersion;    // 번들값의 데이타버전명

    RawDataPet[] pets;
    HeartTable[] hearts;
    OtherAppInfo[] appsEn;
    OtherAppInfo[] apps;

    // 펫 아이디에 해당하는 펫 데이타를 찾아준다. 만약 없으면 null 이 리턴된다
    public RawDataPet findPetData(String objId)
    {
        if(pets!=null) {
            for(RawDataPet pet:pets) {
                if(pet.getObjId().equals(objId))
                    return pet;
            }
        }
        return null;
    }
    /**
     * Only the "pet" type is resolved; every other type yields null.
     */
    public RawDataBase findRawData(String type, String objId)
    {
        if("pet".equals(type))
        {
            return findPetData(objId);
        }
        else {
            return null;
        }
    }
    public int getDataVersion()
    {
        return dataVersion;
    }
    /**
     * Returns null when no tables are loaded or no type matches; heartType must not be null,
     * because equals is called on it.
     */
    public HeartTable getHeartTable(String heartType)
    {
        if(hearts!=null) {
            for(HeartTable heart : hearts) {
                if(heartType.equals(heart.getHeartType()))
                    return heart;
            }
        }
        return null;
    }
    public OtherAppInfo[] getOtherAppInfos()
    {
        // Picks the list by the app's language setting; either list is null until some load has
        // set it.
        if(AppEnvironment.getInstance().isEnglishVersion()){
            return appsEn;
        }
        else {
            return apps;
        }
    }
    public int getPetGradeIndex(String objId)
    {
        // Maps the first letter of the grade to an index counted from 'A', so grade "C" gives 2; a
        // missing pet or an empty grade gives 0.
        int gradeIndex = 0;
        RawDataPet pet = findPetData(objId);
        if(pet !=null)
        {
            String grade = pet.getGrade();
            if(!StringUtil.isEmpty(grade)) {
                char grade_char = grade.charAt(0);
                gradeIndex = grade_char - 'A';
            }
        }
        return gradeIndex;
    }
    public RawDataPet[] getPetRawData()
    {
        return pets;
    }
    public String getResourceUrl(String type, String objId, ResourceType rtype, boolean testMode)
    {
        String resourceUrl = null;
        RawDataBase rawData = null;

        if("pet".equals(type))
        {
            rawData = findPetData(objId);
        }

        if(rawData !=null) {
            // Test mode returns one fixed URL whatever the resource type, but only when the pet
            // exists.
            if(testMode)
                resourceUrl = "http://pet_0000.zip";
            else {
                switch(rtype)
                {
                    case Info:
                        resourceUrl = rawData.getInfoUrl();
                        break;
                    case Scenario:
                        resourceUrl = rawData.getScenarioUrl();
                        break;
                    case Media:
                        resourceUrl = rawData.getZipUrl();
                        break;
                }
            }
        }
        return resourceUrl;
    }
    public void init(Context ctx)
    {
        loadFromFile(ctx);
    }
    /**
     * Reads the layout written by saveInstanceState; a null bundle, such as a missing file,
     * returns false and leaves current data untouched.
     */
    public boolean restoreInstanceState(Bundle bundle)
    {
        if(bundle==null)
            return false;

        try {
            dataVersion = bundle.getInt("DV");

            // A missing count key reads as 0 from the Bundle, giving an empty array rather than
            // null.
            int listCnt = bundle.getInt("RDP_Count");
            pets = new RawDataPet[listCnt];
            for (int i = 0; i < listCnt; i++) {
                String keyPrefix = "RDP_" + i + "_";
                pets[i] = new RawDataPet(bundle, keyPrefix);
            }

            listCnt = bundle.getInt("RHM_Count");
            hearts = new HeartTable[listCnt];
            for (int i = 0; i < listCnt; i++) {
                String keyPrefix = "RHM_" + i + "_";
                hearts[i] = new HeartTable(bundle, keyPrefix);
            }

            Parcelable[] array = bundle.getParcelableArray("otherAppInfosKR");
            // A missing parcelable array becomes an empty list; each element is cast because the
            // Bundle returns plain Parcelable[].
            listCnt = (array == null) ? 0 : array.length;
            apps = new OtherAppInfo[listCnt];
            for (int i = 0; i < listCnt; i++) {
                apps[i] = (OtherAppInfo) array[i];
            }

            array = bundle.getParcelableArray("otherAppInfosEN");
            listCnt = (array == null) ? 0 : array.length;
            appsEn = new OtherAppInfo[listCnt];
            for (int i = 0; i < listCnt; i++) {
                appsEn[i] = (OtherAppInfo) array[i];
            }
        }
        catch (Throwable t)
        {
            // On any failure the version and pets are reset and false is returned; hearts and the
            // app lists keep whatever was assigned before the failure.
            dataVersion = 0;
            pets = null;
            return false;
        }
         return true;
    }
    public void saveInstanceState(Bundle bundle)
    {
        int listCnt;
        // Each count key tells restore how many prefixed records to read; e.g. two pets write
        // RDP_Count = 2 with prefixes RDP_0_ and RDP_1_.
        bundle.putInt("DV", dataVersion);

        listCnt = (pets ==null) ? 0 : pets.length;
        bundle.putInt("RDP_Count", listCnt);
        for (int i = 0; i < listCnt; i++) {
            String keyPrefix = "RDP_" + i + "_";
            pets[i].saveInstanceState(bundle, keyPrefix);
        }

        listCnt = (hearts==null) ? 0 : hearts.length;
        bundle.putInt("RHM_Count", listCnt);
        for (int i = 0; i < listCnt; i++) {
            String keyPrefix = "RHM_" + i + "_";
            hearts[i].saveInstanceState(bundle, keyPrefix);
        }
        bundle.putParcelableArray("otherAppInfosKR", apps);
        bundle.putParcelableArray("otherAppInfosEN", appsEn);
    }

    public void updateRawData(Context ctx, JSONObject jso, int dataVersion)
    {
        try {
            // The version is put into the JSON because loadFromJson reads it from there; a
            // JSONException skips the file write.
            jso.put("dataVersion", dataVersion);
            loadFromJson(jso);
            saveToFile(ctx);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    void loadFromJson(JSONObject jso) throws JSONException
    {
        dataVersion = jso.getInt("dataVersion");

        JSONArray temp = JsonUtils.getJsonArray(jso, "pets");
        int cnt = temp.length();
        RawDataPet[] new_pets = new RawDataPet[cnt];

        for(int i=0;i<cnt; i++)
        {
            new_pets[i] = new RawDataPet(JsonUtils.getJsonObject(temp, i));
            // This searches the previous pets array, which is replaced only after the loop, so
            // sale info carries over to the new entry with the same id.
            RawDataPet oldPet = findPetData(new_pets[i].getObjId());
            if(oldPet !=null)
                new_pets[i].updateSaleInfo(oldPet);
        }

        pets = new_pets;

        temp = JsonUtils.getJsonArray(jso, "hearts");

        // When the JSON has no heart list, a built-in default table is parsed instead, so every
        // successful load rebuilds hearts.
        if(temp ==null)
        {
            String assetJson = "[\n" +
                    "{'type':'lock','max':'100000\\/100000\\/100000','rate':'50\\/50\\/50','cnt':'1\\/1\\/1','dur':'30\\/30\\/30','cool':'30\\/30\\/30'}\n" +
                    ",{'type':'emotion','max':'100000\\/100000\\/100000','rate':'30\\/30\\/30','cnt':'1\\/1\\/1','dur':'30\\/30\\/30','cool':'30\\/30\\/30'}\n" +
                    ",{'type':'tap','max':'100000\\/100000\\/100000','rate':'50\\/50\\/50','cnt':'1\\/1\\/1','dur':'30\\/30\\/30','cool':'5\\/5\\/5'}\n" +
                    ",{'type':'drop','max':'100000\\/100000\\/100000','rate':'50\\/50\\/50','cnt':'1\\/1\\/1','dur':'30\\/30\\/30','cool':'5\\/5\\/5'}\n" +
                    ",{'type':'pet','max':'100000\\/100000\\/100000','rate':'50\\/50\\/50','cnt':'1\\/1\\/1','dur':'30\\/30\\/30','cool':'5\\/5\\/5'}\n" +
                    ",{'type':'voice','max':'100000\\/100000\\/100000','rate':'100\\/100\\/100','cnt':'1\\/1\\/1','dur':'30\\/30\\/30','cool':'5\\/5\\/5'}\n" +
                    ",{'type':'feed','max':'100000\\/100000\\/100000','rate':'100\\/100\\/100','cnt':'1\\/1\\/1','dur':'30\\/30\\/30','cool':'0\\/0\\/0'}\n" +
                    "]";
            temp = new JSONArray(assetJson);
        }
        if(temp !=null) {
            cnt = temp.length();
            hearts = new HeartTable[cnt];
            for (int i = 0; i < cnt; i++) {
                hearts[i] = new HeartTable(JsonUtils.getJsonObject(temp, i));
            }
        }
        // An absent app list leaves the previous array in place rather than clearing it.
        temp = JsonUtils.getJsonArray(jso, "apps");
        if(temp !=null) {
            cnt = temp.length();
            apps = new OtherAppInfo[cnt];
            for (int i = 0; i < cnt; i++)
                apps[i] = new OtherAppInfo(JsonUtils.getJsonObject(temp, i));
        }
        temp = JsonUtils.getJsonArray(jso, "appsEn");
        if(temp !=null) {
            cnt = temp.length();
            appsEn = new OtherAppInfo[cnt];
            for (int i = 0; i < cnt; i++)
                appsEn[i] = new OtherAppInfo(JsonUtils.getJsonObject(temp, i));
        }
        // notify Event!
        EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_RAWDATA_CHANGED, null);
    }

    void saveToFile(Context ctx)
    {
        Bundle bundle = new Bundle();
        saveInstanceState(bundle);
        FileUtils.saveBundleToFile(bundle, getFilePath(ctx));
    }
    /**
     * When the read yields no bundle, restoreInstanceState returns false and the fields keep their
     * current values.
     */
    boolean loadFromFile(Context ctx)
    {
        Bundle bundle = FileUtils.readBundleFromFile(getClass().getClassLoader(), getFilePath(ctx));
        return restoreInstanceState(bundle);
    }
}
