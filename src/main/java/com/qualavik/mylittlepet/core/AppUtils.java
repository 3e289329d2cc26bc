/*
 * Gathers app-wide constants and static helpers: event, request and UI command ids, state hash
 * codes, server URL building, photo and temp file naming under HelloPet folders, and Korean-only
 * nickname filtering. init must run first with a Context, because it seeds the shared Random,
 * computes the cage width in pixels and reads PUBLIC_KEY and PET_ID from string resources.
 * getRandomInt, getCageWidth and those two fields depend on that. Path helpers build names under
 * the internal files directory or external storage and create folders as they go. Resource helpers
 * either ask RawDataManager for a URL or scan the asset root by file name.
 */
package com.qualavik.mylittlepet.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.format.Time;

import app.util.FileUtils;
import app.util.StringUtil;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.PetInfo;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class AppUtils {
	public static final int CAGE_WIDTH = 50;
	public static final int BASE_DISPLAY_WIDTH = 720; 
	public static String PUBLIC_KEY;
	public static String PET_ID;
	public static final int MAX_NICKNAME_LENGTH = 8;
	public static final com.qualavik.mylittlepet.billing.PurchaseManager.StoreType DEF_IN_APP_MARKET = 
			com.qualavik.mylittlepet.billing.PurchaseManager.StoreType.Google;
	
	public static final String GCM_ProjectKey = "YOUR_GCM_PROJECT_KEY";
	/**
	 * The literal contains "release", so this evaluates to false; the same literal starting with
	 * "release" also picks the first default host below.
	 */
	public static final boolean IS_DEV_MODE = !"release_1016".contains("release");
	// 서버 주소(host[:port]). 시스템 속성 "mylittlepet.server"가 있으면 그 값을 쓴다 (테스트/실행용, 예: 127.0.0.1:8080)
	public static String SERVER_DOMAIN = System.getProperty("mylittlepet.server",
			"release_1016".startsWith("release") ? "server.example" : "server-qa.example");
	public static boolean IS_SCENARIO_HISTORY_ON = false;
	public static int SPEECH_VOLUME_TYPE = android.media.AudioManager.STREAM_RING;
	/**
	 * Call once before any other helper. For a 1080 px wide display the cage width is 1080 * 50 /
	 * 720 = 75 px. Multiplying before dividing keeps integer precision, and the result is
	 * truncated.
	 */
	public static void init(Context ctx)
	{
		random = new Random(System.currentTimeMillis());
		cageWidthPx = ctx.getResources().getDisplayMetrics().widthPixels * CAGE_WIDTH / BASE_DISPLAY_WIDTH;
		PUBLIC_KEY = ctx.getString(R.string.public_key);
		PET_ID = ctx.getString(R.string.pet_id);
	}
	static int cageWidthPx;
	public static int getCageWidth() { 
		return cageWidthPx;
	}
	static Random random;
	/**
	 * Returns 0 for 0, a value in [0, maxValue) for positive input, and a value in (maxValue, 0]
	 * for negative input; for example -5 gives -4 to 0. The random field is only assigned in init,
	 * so init must run first.
	 */
	public static int getRandomInt(int maxValue)
	{
		return (maxValue == 0) ? 0 : 
				(maxValue < 0) ? -random.nextInt(-maxValue) : 
					random.nextInt(maxValue);
	}

	/**
	 * Hours 6 to 11 give morning, 12 to 22 give afternoon, and 23 plus 0 to 5 give night. For
	 * example, hour 23 falls through to night.
	 */
	public static String getCurrentTimeRange(Time t)
	{
		if (t.hour >=6 && t.hour < 12)
			return "morning";
		else if (t.hour >= 12 && t.hour < 23)
			return "afternoon";
		else
			return "night";
	}

	/**
	 * Every EVTID value below is distinct from the other EVTID values; a new event needs an unused
	 * number. UICMD and REQ codes are separate sets and may reuse the same numbers.
	 */
	public static final int EVTID_SHOW_BALLOON = 7;
	public static final int EVTID_HIDE_BALLOON = 8;
	public static final int EVTID_CONFIG_CHANGED = 16;
	public static final int EVTID_NEW_SMS = 10;
	public static final int EVTID_CALLING = 11;
	public static final int EVTID_MISSED_CALL = 12;
	public static final int EVTID_BATTERY_USAGE = 13;
	public static final int EVTID_BATTERY_LEVEL = 14;
	public static final int EVTID_LOGGED_IN = 15;
	
	public static final int EVTID_SCREEN_ON = 17;
	public static final int EVTID_SHAKE = 19;
	public static final int EVTID_NEW_NOTI = 29;
	public static final int EVTID_PET_STATE_CHANGED = 23;

	public static final int EVTID_USER_PRESENT = 24;
	public static final int EVTID_PROFILE_CHANGED = 25;
	public static final int EVTID_SCREEN_OFF = 27;
	
	public static final int REQ_REQ_READ_STORAGE_PERMISSION = 33;
    public static final int UICMD_ACTION_SELECTED = 5;
    public static final int UICMD_CLOSE_POPUP = 7;
	public static final int UICMD_NEED_RELOAD = 25;

	public static final long NO_TOUCH_EVENT_TIME = 3600000 / 10;	// 6분
	public static final long MISSED_SOUND_DELAY = 300000;		// 5분
	public static final long OBB_FILE_SIZE = 95895822;
	public static final int OBB_FILE_VERSION = 106;

	/**
	 * These use String.hashCode, whose value the language fixes for a given string, so hashing a
	 * state name at runtime yields the same int as these constants.
	 */
	public static final int STATE_HASH_NO_TOUCH = "noTouch".hashCode();
	public static final int STATE_HASH_LEFT = "left".hashCode();
	public static final int STATE_HASH_RIGHT = "right".hashCode();
	public static final int STATE_HASH_TOP = "top".hashCode();
	public static final int STATE_HASH_BOTTOM = "bottom".hashCode();
	public static final int STATE_HASH_HUNGRY = "hungry".hashCode();
	public static final int STATE_HASH_TURN_LEFT = "turnLeft".hashCode();
	public static final int STATE_HASH_TURN_RIGHT = "turnRight".hashCode();
	public static final int STATE_HASH_OVERLAP = "overlap".hashCode();
	public static final int STATE_HASH_BUBBLE = "bubble".hashCode();
	public static final int STATE_HASH_BIND = "bind".hashCode();
	public static final int STATE_HASH_DAY = "day".hashCode();
	public static final int STATE_HASH_NIGHT = "night".hashCode();
	public static final int STATE_HASH_PHOTOINFO_TIME = "photoinfo_time".hashCode();
	public static final int STATE_HASH_PHOTOINFO_PLACE = "photoinfo_place".hashCode();
	public static final int STATE_HASH_HOME = "home".hashCode();
	public static final int STATE_HASH_ROOM = "room".hashCode();
	public static final int EVTID_IN_APP_STATE_CHANGED = 2;
	public static final int EVTID_IN_APP_PURCHASE_RESULT = 3;
	public static final int EVTID_IN_APP_CONSUME_RESULT = 4;
	public static final int EVTID_IN_APP_INVENTORY_RESULT = 5;
	public static final int EVTID_APP_LAUNCHED = 30;
	public static final int EVTID_PET_UI_COMMAND = 31;
	public static final int EVTID_SPEECH_START = 32;
	public static final int EVTID_SPEECH_STOPPED = 33;
	public static final int EVTID_DAILY_GIFT = 34;
	public static final int EVTID_MODE_CHANGED = 35;
	public static final int EVTID_RECOGNIZED_TEXT = 28;
	public static final int EVTID_SCENARIO_HISTORY = 37;
	public static final int EVTID_CLOSE_PET_MENU = 38;
	public static final int EVTID_DATA_BALLOON = 39;
	public static final int EVTID_HOUR_CHANGE = 40;
	public static final int EVTID_PET_LEFT = 41;
	public static final int EVTID_SEND_PET_TO_MY_ROOM = 44;	
	public static final int EVTID_ADD_PET_TO_HOME = 45;
	public static final int EVTID_HIDE_PET_MENU = 46;
	public static final int EVTID_HEART_ADDED = 48;
	public static final int EVTID_CHECK_FOREGROUND_APPS = 26;
	public static final int EVTID_PLAY_TOY_FINISHED = 53;
	public static final int EVTID_NEW_NOTIFICATION = 54;	
	public static final int EVTID_PARTIAL_VOICE = 55;
	public static final int EVTID_NEW_ROOM = 60;
	public static final int EVTID_TOAST_MESSAGE = 57;
	public static final int EVTID_RAWDATA_CHANGED = 63;
	public static final int EVTID_PET_TO_HOME = 80;
	public static final int EVTID_PET_TO_MYROOM = 81;
	public static final int EVTID_AD_CLOSED = 83;
	public static final int EVTID_HIDE_PET = 84;
	public static final int EVTID_MAMMA_CHARGED = 85;
	public static final int EVTID_HUNGRY_BALLOON_CLICKED = 86;
	public static final int EVTID_EVSTART_SPEECH = 87;
	public static final int EVTID_HUNGRY_MODE = 88;
	public static final int EVTID_FIRST_SPEECH_SESSION = 73;
	public static final int EVTID_LAST_SPEECH_SESSION = 74;
	public static final int EVTID_NO_MATCH_OR_TIMEOUT = 75;
	public static final int EVTID_SHOW_EXCLAMATION = 76;
	public static final int EVTID_SHOW_INTERACTIVE = 77;
	public static final int EVTID_REQ_VOC_PERMISSION_RESULT = 78;
	
	public static final int EXCLAMATION_HOUR = 18;
	
	public static final int REQ_SIGN_IN_GPLUS = 1;
	public static final int REQ_IN_APP_PURCHASE = 4;
	public static final int REQ_RECOVER_ALARM = 12;

	public static final int REQ_SETTINGS = 15;
	public static final int REQ_DAILY_REPORT = 13;

	public static final int REQ_MISSED_SOUND = 7;

	public static final int REQ_SYNC_HEART = 16;
	
	public static final int REQ_APP_NOTI = 36;
	public static final int REQ_PICK_PHOTO = 37;
	public static final int REQ_REQ_STORAGE_PERMISSION = 23;
	public static final int REQ_REQ_CUSTOM_PERMISSION = 25;
    public static final int REQ_REQ_RECORD_PERMISSION = 26;
    public static final int REQ_MAMMA_CHARGE = 34;

	static public final float MIN_TOUCH_SIZE_DP = 50f;
	static public final float FINAL_PET_SCALE = 0.84f;
	public static final float MAX_PET_DISTANCE_SCALE = 1.1f;

	public static final String NATION = "KR";

	public static final String MARKET = "GS";

    public static final int RES_CACHE_VERSION = 10;
    public static final long DEFAULT_BALLOON_TIME = 5000;

	/**
	 * Keeps only the characters isLocalCharacter accepts, in order. "ab나비1" becomes "나비", and
	 * input without such characters gives "". Length is not limited here.
	 */
	public static String formalizePetName(String nickName)
	{
		StringBuilder sb = new StringBuilder();
		int len = nickName.length();
		for (int i = 0; i < len; i++) {
			char ch = nickName.charAt(i);
			if (isLocalCharacter(ch))
				sb.append(ch);
		}
		return sb.toString();
	}
	// 한글 자모와 완성형 한글만 허용
	public static boolean isLocalCharacter(char ch)
	{
		// All three ranges are inclusive, so the last precomposed syllable U+D7A3 is accepted.
		return (ch >= 'ㄱ' && ch <= 'ㅎ') || (ch >= 'ㅏ' && ch <= 'ㅣ') || (ch >= '가' && ch <= '\ud7a3');
	}

	public static String getNewPhotoFilename(boolean temp)
	{
		return getNewPhotoFilename(temp, ".jpg");
	}
	
	/**
	 * The timestamp has the form yyyyMMdd_HHmmss; month gets +1 because Time.month counts from
	 * zero. The folder is created first so the returned path can be written to directly.
	 */
	public static String getNewPhotoFilename(boolean temp, String extension)
	{
		Time t = new Time();
		t.setToNow();
		String timestamp = String.format("%04d%02d%02d_%02d%02d%02d", t.year, t.month+1, t.monthDay, t.hour, t.minute, t.second);
		String folder = AppEnvironment.getInstance().getContext().getFilesDir() + "/HelloPet";
		if (temp)
			folder += "/temp";
		FileUtils.makeDirectory(folder);
		String filename = folder + "/" + timestamp + extension;
		// 기본은 파일이 겹치능 경우가 없음
		String path = null;
		// Tries the plain name, then _1 through _99: 100 candidates in all. If every one is
		// readable, the loop stops with path still null, and callers receive null.
		int index = 1;
		while (true) {
			File f = new File(filename);
			if (!f.canRead()) {
				path = f.toString();
				break;
			}
			if (index == 100)
				break;
			filename = folder + "/" + timestamp + "_" + index + extension;
			index++;
		}
		return path;
	}
	
	public static String getNewExternalPhotoFilename(boolean temp)
	{
		return getNewExternalPhotoFilename(temp, ".jpg");
	}
	
	/**
	 * Same naming and collision rules as getNewPhotoFilename, but rooted at the external storage
	 * directory.
	 */
	public static String getNewExternalPhotoFilename(boolean temp, String extension)
	{
		Time t = new Time();
		t.setToNow();
		String timestamp = String.format("%04d%02d%02d_%02d%02d%02d", t.year, t.month+1, t.monthDay, t.hour, t.minute, t.second);
		String folder = Environment.getExternalStorageDirectory() + "/HelloPet";
		if (temp)
			folder += "/temp";
		FileUtils.makeDirectory(folder);
		String filename = folder + "/" + timestamp + extension;
		// 기본은 파일이 겹치능 경우가 없음
		String path = null;
		int index = 1;
		while (true) {
			File f = new File(filename);
			if (!f.canRead()) {
				path = f.toString();
				break;
			}
			if (index == 100)
				break;
			filename = folder + "/" + timestamp + "_" + index + extension;
			index++;
		}
		return path;
	}	

	/**
	 * Does not check whether the file already exists, so repeated calls with one name return the
	 * same path.
	 */
	public static String getTempSoundFilename(String filename)
	{
		String folder = Environment.getExternalStorageDirectory() + "/HelloPet/temp";
		FileUtils.makeDirectory(folder);
		return folder + "/" + filename;
	}

	/**
	 * Deletes only plain files in the temp folder, so subfolders survive. The delete loop also
	 * removes the .nomedia marker, which is why it is created again afterwards. The marker tells
	 * the Android media scanner to skip the folder.
	 */
	public static void clearTempFolder(boolean usingExternal)
	{
		String folder = usingExternal ? 
				Environment.getExternalStorageDirectory().toString() : AppEnvironment.getInstance().getContext().getFilesDir().toString();
		
		folder += "/HelloPet/temp";
		File f = new File(folder);
		if (f.exists()) {
			File[] files = f.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile())
						file.delete();
				}
				
				File f2 = new File(folder + "/.nomedia");
				try {
					f2.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	// if (files != null)
		}	// if (f.exists())
	}
	
	public static String getHeartCountString(long cnt)
	{
		return StringUtil.getCommaNumber(cnt);
	}

	/**
	 * A disabled move flag wins over the mode and gives "fixed". Modes other than Free and Limited
	 * return null.
	 */
	public static String getModeString(ObjControlBase.PetMoveMode mode, boolean moveEnable) {
		if (!moveEnable)
			return "fixed";
		else if (mode == ObjControlBase.PetMoveMode.Free)
			return "free";
		else if (mode == ObjControlBase.PetMoveMode.Limited)
			return "limited";
		else
			return null;
	}
	
	/**
	 * Keeps only the last URL segment. With objType "pet", objId "p1", a resType whose ordinal is
	 * 2 and a URL ending in "/b.zip", the result is filesDir/res_pet/p1_2/b.zip. Because the enum
	 * ordinal is part of the path, reordering ResourceType changes where files are looked for.
	 */
	public static String getObjResFilename(Context context, String objType, String objId, RawDataManager.ResourceType resType)
	{
		String res = RawDataManager.getInstance().getResourceUrl(objType, objId, resType, false);
		if (res == null)
			return null;
		res = res.substring(res.lastIndexOf('/') + 1);
		return context.getFilesDir() + "/res_" + objType + "/" +
				objId + "_" + resType.ordinal() + "/" + res;
	}

	/**
	 * Lists the asset root and splits each name on "_". The first two parts must equal objType and
	 * objId, so ids containing "_" never match. Info needs the third part to be exactly "i", and
	 * Scenario needs it to be "s"; "pet_7_s_x.json" therefore matches Scenario. Media takes any
	 * name with exactly three parts. The first match in listing order is returned.
	 */
	public static String getObjResFilenameInAssets(Context context, String objType, String objId, RawDataManager.ResourceType resType)
	{
		AssetManager asset = context.getAssets();
		final String basePath = "";
		String[] files;
		try {
			files = asset.list(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (files == null || files.length == 0) {
			return null;
		} else {
			for (String fn : files) {
				String[] names = fn.split("_");
				if (names.length < 3)
					continue;
				if (names[0].equals(objType) && names[1].equals(objId)) {
					if ((resType == RawDataManager.ResourceType.Info && names[2].equals("i")) ||
						(resType == RawDataManager.ResourceType.Scenario && names[2].equals("s")) ||
						(resType == RawDataManager.ResourceType.Media && names.length == 3)) {
						return fn;
					}
				}
			}
		}		
		return null;
	}
	
	public static String getAPIUrl(String subUrl)
	{
		return "http://" + AppUtils.SERVER_DOMAIN + "/api/" + subUrl;
	}
	
	public static String getPhotoUrl(String photoUrl)
	{
		if (photoUrl != null && photoUrl.length() != 0 && !photoUrl.contains("://")) {
			photoUrl = "http://" + AppUtils.SERVER_DOMAIN + photoUrl;
		} else if (photoUrl != null && photoUrl.length() == 0) {
            photoUrl = null;
        }
		return photoUrl;
	}
	
	public static String getResString(int resid)
	{
		// Resource id 0 means unset and yields "" instead of a lookup.
		if (resid == 0)
			return "";
		return AppEnvironment.getInstance().getContext().getString(resid);
	}
	
	/**
	 * When petId names a pet whose species is "2", the common_ui_cat_master strings are used.
	 * Otherwise a null objName gives the friend label, in the HTML variant wrapped in a colored
	 * font tag, and any other name is formatted into the pet master string.
	 */
	public static String getPetParentName(String petId, String objName, boolean isHtml)
	{
		if (!StringUtil.isEmpty(petId)) {
			com.qualavik.mylittlepet.pet.ObjResource res = com.qualavik.mylittlepet.pet.ObjResourceManager.getInstance()
					.loadObjResource(AppEnvironment.getInstance().getContext(), "pet", petId);
			if (res != null && "2".equals(((PetInfo)res.getObjInfo()).getSpecies())) {
				return isHtml ? String.format(AppUtils.getResString(R.string.common_ui_cat_master_html), objName) : 
							String.format(AppUtils.getResString(R.string.common_ui_cat_master), objName);
			}
		}
		
		if (objName == null)
			return isHtml ? "<font color='#ffce55'>" + AppUtils.getResString(R.string.common_ui_friend) + "</font>" : 
				AppUtils.getResString(R.string.common_ui_friend);
		else
			return isHtml ? String.format(AppUtils.getResString(R.string.common_ui_pet_master_html), objName) : 
							String.format(AppUtils.getResString(R.string.common_ui_pet_master), objName);
	}
	
	
}
