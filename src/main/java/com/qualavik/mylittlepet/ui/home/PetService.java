/*
 * Runs as an Android service that keeps the user's pets floating as overlay windows above other
 * apps, and decides whether they may be shown. It checks once a second while the screen is on and
 * every thirty minutes while it is off. Each check reads the screen, keyguard and foreground
 * package, switches between free and limited move modes, shows or hides the pets through
 * showPetsIfAllowed and hidePets, and on a fresh unlock plays one pending event such as a missed
 * call or a birthday. Global events from EventDispatcher, intents sent to onStartCommand and touch
 * callbacks from each PetControl all act on the same pets list and visibility flags.
 * showPetsIfAllowed registers the voice, exclamation and interactive observers and hidePets
 * unregisters them, so the two must stay paired. The static instance lets other classes reach the
 * running service.
 */
package com.qualavik.mylittlepet.ui.home;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import app.command.ServerRequest;

import app.util.AppLogger;
import app.util.DialogHelper;
import app.util.DisplayUtils;
import app.util.PrefsStore;
import app.util.StringUtil;
import app.util.SystemUtils;

import com.qualavik.mylittlepet.audio.SpeechEngine;
import com.qualavik.mylittlepet.core.AlarmScheduler;
import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.BalloonManager;
import com.qualavik.mylittlepet.core.BitmapCache;
import com.qualavik.mylittlepet.core.ExclamationManager;
import com.qualavik.mylittlepet.core.GuideBalloonManager;
import com.qualavik.mylittlepet.core.HeartManager;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.RawDataManager;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.core.SoundManager;
import com.qualavik.mylittlepet.core.SpeechController;
import com.qualavik.mylittlepet.core.StateManager;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.InteractiveLog;
import com.qualavik.mylittlepet.data.PetSnapshot;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.facedeco.Contact;
import com.qualavik.mylittlepet.facedeco.ContactCommand;
import com.qualavik.mylittlepet.facedeco.EventContactsCommand;
import com.qualavik.mylittlepet.facedeco.UnreadCountCommand;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.ObjSpeechControl;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.pet.ScenarioAction;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;
import com.qualavik.mylittlepet.settings.ViewUtils;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.main.MammaChargeActivity;
import com.qualavik.mylittlepet.ui.photo.BGPhotoItem;
import com.qualavik.mylittlepet.ui.photo.PhotoManager;
import com.qualavik.mylittlepet.ui.popup.GuidePopup;
import com.qualavik.mylittlepet.ui.receivers.PhoneCallReceiver;
import com.qualavik.mylittlepet.ui.receivers.SMSMessageReceiver;
import com.qualavik.mylittlepet.ui.sensor.ShakeSensor;

import java.util.ArrayList;
import java.util.HashMap;

public class PetService extends Service implements Command.CommandListener, EventDispatcher.EventObserver, ObjControlBase.ObjControlEventListener {
    /**
     * The running service. It is set in onCreate only after the permission, exit and account
     * checks pass, and cleared in onDestroy. While it is null, the static helpers below do nothing
     * or return null.
     */
    static PetService instance = null;
    /**
     * When non-null, getCurrentForegroundPackage returns this value instead of asking the system;
     * the "setPackage" test command sets it.
     */
    static String overridePackageName;
    /**
     * True when the foreground app is neither a launcher nor this app; checkCurrentState
     * recomputes it on each package change.
     */
    public static boolean isLimitedMode;
    /**
     * Gate read by showPetsIfAllowed: pets appear only while this is true. updatePhotoProbability
     * re-rolls it on each screen-on, and a new photo or a server value of "1" forces it true.
     */
    public static boolean isShowPetProbability;

    public static final String ACTION_TRY_TO_HIDE = "pet.action.try.hide";
    public static final String ACTION_TEST_CMD = "pet.action.test.cmd";
    public static final String ACTION_UPDATE_NOTIFICATION = "pet.action.update.notification";
    public static final String ACTION_UDPATE_BLOCKED = "pet.action.update.blocked";
    public static final String ACTION_BLOCK_TOUCH = "pet.action.block.touch";
    public static final String ACTION_EXIT_APP = "pet.action.exit.app";
    public static final String ACTION_QUICK_MENU = "pet.action.quick.menu";
    public static final String ACTION_MISSED_SOUND = "pet.action.missed.sound";
    public static final String ACTION_UPDATE_SENSOR = "pet.action.update.sensor";
    public static final String ACTION_START_HELPER = "pet.action.start.helper";
    public static final String ACTION_SHOW_EXCLAMATION = "pet.action.show.exclamation";

    /**
     * Linear search of the live pets by object id. uid must be non-null because equals is called
     * on it. Returns null when the service is not running or no pet matches.
     */
    public static PetControl findPetControlFromUid(String uid) {
        if (instance != null) {
            for(PetControl petControl : instance.pets) {
                if (uid.equals(petControl.getUserPetInfo().getObjId())) {
                    return petControl;
                }
            }
        }
        return null;
    }

    public static String getCurrentPackagename() {
        return (instance == null) ? null : instance.currentPackage;
    }

    /**
     * Wraps the command as a PET_UI_COMMAND event, so it goes through handleUiEvent exactly like
     * commands raised by the pets themselves.
     */
    public static void handleExCmd(String command) {
        if (instance != null) {
            instance.dispatchUiCommand(command);
        }
    }

    /**
     * With reshow true the pets are hidden with retry set, so wasHidden blocks showing and a
     * re-check runs after 4 seconds. With false they stay hidden until the next allowed show.
     */
    public static void hideAllPets(boolean reshow) {
        if (instance != null)
            instance.hidePets(reshow, false);
    }

    /**
     * A null action starts the service with a plain intent, which onStartCommand answers with
     * START_STICKY and no other work.
     */
    public static void startService(Context context, String action) {
        Intent intent = new Intent(context, PetService.class);
        if (action != null)
            intent.setAction(action);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, PetService.class);
        context.stopService(intent);
    }

    public static boolean isServiceRunning() {
        return instance != null;
    }

    /**
     * Display size that pet positions are measured against. It is refreshed on each show and on
     * rotation, and used for clamping and for the Y-based scale.
     */
    public static Point lastDisplaySize = new Point();
    /**
     * Keyguard state seen by the previous check; a change from true to false is treated as a fresh
     * unlock.
     */
    public static boolean lastKeyguardOn = false;
    public static boolean isCurrentPackageIsLauncher;      // 현재 실행중인 앱이 홈 런처인지 아닌지 여부

    /**
     * Five seconds, the display time for recognized-text and partial-voice balloons.
     */
    final long defaultBalloonDuration = 5000;

    final long shortCheckInterval = 1000;
    /**
     * Thirty minutes in milliseconds, the poll interval while the screen is off.
     */
    final long longCheckInterval = 30 * 60 * 1000;
    /**
     * The speech notification overlay stops appearing once the stored SpeechNotiCount reaches this
     * value.
     */
    final int maxSpeechNotiCount = 3;

    /**
     * The single pending state check. scheduleStateCheck always cancels the previous one, and
     * onCommandCompleted ignores any command that is not this one.
     */
    DelayedCommand checkTask;

    String homePackageName;
    String currentPackage;
    boolean isHomeApp;
    boolean exitFlag;
    /**
     * True only until the first checkCurrentState finishes. It is used to queue a mode change when
     * the service starts while a limited-mode app is in front.
     */
    boolean firstCheck = true;
    /**
     * Keeps synchronizePhotoDB from running on every check while the pets stay hidden by
     * probability; it is cleared whenever the pets are hidden.
     */
    boolean photoDbSynced = false;

    boolean debugMode = false;
    /**
     * 150dp in pixels, set in onCreate; used as the margin that keeps pets away from the bottom of
     * the screen.
     */
    int petSize;
    /**
     * Set from the CALLING event; while true, checkCurrentState hides the pets.
     */
    boolean suspended;

    Point displaySize = new Point();
    Rect screenRect = new Rect();
    /**
     * True between a successful showPetsIfAllowed and the next hidePets; both methods check it so
     * neither runs twice.
     */
    boolean petsVisible;
    boolean landscape;
    /**
     * Live overlay controls; addPet attaches each entry to the WindowManager before adding it
     * here.
     */
    ArrayList<PetControl> pets = new ArrayList<PetControl>();
    /**
     * Pet infos waiting to be added by refreshPets; the queue is cleared without adding anything
     * while the pets are not visible.
     */
    ArrayList<UserPetInfo> pendingPets = new ArrayList<UserPetInfo>();
    /**
     * Set when the pets were hidden with retry. While set, showPetsIfAllowed refuses unless
     * forced, until the reshow task clears it.
     */
    boolean wasHidden;
    Point dragStartPosition = new Point();

    /**
     * Keys are package names where pets are hidden. Values are never read; only the presence of a
     * key matters.
     */
    HashMap<String, Boolean> blockedPackages = new HashMap<String, Boolean>();

    /**
     * Time the screen was first seen on. It is 0 while the screen is off or after
     * refreshPetsState. The first check that sees 0 with the screen on sets screenJustOn.
     */
    long screenOnStartTime = 0;
    boolean screenJustOn = true;

    boolean useSensor;

    /**
     * Missed-call and missed-SMS flags that checkPendingEvents replays at the next unlock.
     */
    boolean missedCall = false;
    boolean missedSms = false;
    boolean notiAlwaysOn;
    /**
     * A successful photo result that arrived while no pets were shown; the first pet added in
     * showPetsIfAllowed consumes it.
     */
    boolean pendingFeed;

    /**
     * Set by a hungry tap, so the tap completion that follows feeds the pet instead of opening the
     * main menu.
     */
    boolean hungryTapped = false;
    /**
     * When set, the next show must happen in free mode and plays a limited-to-free mode-change
     * scenario. showPetsIfAllowed refuses while still in limited mode.
     */
    boolean pendingModeChange;
    boolean photoFrequencyHigh = false;
    // Set once the unlock events were handled; allows one random photo balloon
    boolean randomPhotoPending;
    /**
     * The feeding request in flight. While it is non-null a second request is not sent;
     * onFeedResponse clears it.
     */
    ServerRequest feedRequest;
    DelayedCommand reshowTask;
    /**
     * Date of the last event-contact fetch. Only monthDay is compared, so a new fetch happens once
     * per day change.
     */
    Time lastDate = null;
    ArrayList<EventContactsCommand.EventContact> eventContacts = null;

    /**
     * Delayed UI commands created by handleUiEvent. Each removes itself when it fires, and
     * hidePets cancels any that remain.
     */
    ArrayList<DelayedCommand> pendingCommands = new ArrayList<DelayedCommand>();

    /**
     * Pet menu overlay window; hidePetMenu removes it.
     */
    FrameLayout petMenuView;
    FrameLayout scenarioHistoryView = null;
    FrameLayout voiceBalloonView;
    boolean historyExpanded = false;
    ArrayAdapter<PetSnapshot> historyAdapter = null;
    ListView historyListView = null;

    /**
     * Timer that hides the voice balloon; a new one replaces the old on each scheduling.
     */
    DelayedCommand voiceBalloonTask;
    DelayedCommand absentNotiTask;
    /**
     * Non-null while a photo check is pending; it stops checkCurrentState from scheduling another.
     */
    DelayedCommand photoCheckTask;

    /**
     * 0 selects the narrow top-right balloon layout; any other value selects the wide
     * bottom-centered one.
     */
    int speechBalloonPosition;

    boolean speechNotiEnabled;

    /**
     * Answers a test query by broadcasting "1" or "0", on the caller's action, for the named state
     * of the first pet whose object id matches. Nothing is sent if no pet matches.
     */
    void handleGetState(Intent intent) {
        String petUid = intent.getStringExtra("petId");
        int i;
        boolean state;
        Intent result;
        for (i = 0; i < pets.size(); i++) {
            PetControl petControl = pets.get(i);
            UserPetInfo pi = petControl.getUserPetInfo();
            if (pi == null || !pi.getObjId().equals(petUid)) continue;
            state = petControl.getObjState(intent.getStringExtra("stateName"));
            result = new Intent();
            result.setAction(intent.getStringExtra("action"));
            result.putExtra("result", state ? "1" : "0");
            sendBroadcast(result);
            break;
        }
    }

    /**
     * Operators "+" and "-" set or clear a state, and "*" and "/" do the same for a persistent
     * state. Any other operator changes nothing. Only the first matching pet is touched.
     */
    void handleSetState(Intent intent) {
        String petUid = intent.getStringExtra("petId");
        String state = intent.getStringExtra("stateName");
        String operator = intent.getStringExtra("operator");
        int i;
        for (i = 0; i < pets.size(); i++) {
            PetControl petControl = pets.get(i);
            UserPetInfo pi = petControl.getUserPetInfo();
            if (pi == null || !pi.getObjId().equals(petUid)) continue;

            if ("+".equals(operator)) {
                petControl.setObjState(state, true);
            } else if ("-".equals(operator)) {
                petControl.setObjState(state, false);
            } else if ("*".equals(operator)) {
                petControl.setObjPersistentState(state, true);
            } else if ("/".equals(operator)) {
                petControl.setObjPersistentState(state, false);
            }
            break;
        }
    }

    void handleHungryTest(Intent intent) {
        // The time extra must parse as a long or this throws. Every one of the user's pets gets
        // the same feed time.
        long timeVal = Long.valueOf(intent.getStringExtra("time"));
        UserPetInfo[] pis = ProfileManager.getPets().getMyPetInfos();
        for (int i = 0; i < pis.length; i++) {
            pis[i].updateFeedTime(timeVal);
        }
    }

    void handleScenarioHistory(Intent intent) {
        // Persists the flag and mirrors it into the static, so showPetsIfAllowed reopens the panel
        // on later shows.
        boolean on = "1".equals(intent.getStringExtra("isOn"));
        PrefsStore.setConfigBool(this, "scenarioHistory", on);
        AppUtils.IS_SCENARIO_HISTORY_ON = on;
        if (on)
            showScenarioHistory();
        else
            hideScenarioHistory();
    }

    void handleShowBalloon(Intent intent) {
        String scenarioId = intent.getStringExtra("scenarioId");
        // Both indices must be numeric strings. Every pet is asked to show the same balloon.
        int actionIndex = Integer.valueOf(intent.getStringExtra("actionIndex"));
        int balloonIndex = Integer.valueOf(intent.getStringExtra("balloonIndex"));
        for (int i = 0; i < pets.size(); i++) {
            pets.get(i).showBalloon(scenarioId, actionIndex, balloonIndex);
        }
    }

    /**
     * Debug entry point for ACTION_TEST_CMD. The "cmd" extra selects one branch, and unknown
     * commands are ignored. Several branches also store their value in PrefsStore so it lasts
     * across restarts.
     */
    void handleTestCommand(Intent intent) {
        boolean resValue;
        long timeVal;

        String cmd = intent.getStringExtra("cmd");
        if ("event".equals(cmd)) {
            String event = intent.getStringExtra("eventName");
            String arg = intent.getStringExtra("eventParams");
            // Without params the event goes to every pet. With params the string is split on
            // commas, so "3,a" becomes ["3","a"].
            if (arg == null)
                playEventOnAllPets(event);
            else
                playScenarioOnAllPets(event, arg.split(","), null, false);
        } else if ("scenario".equals(cmd)) {
            playScenarioByIdOnAllPets(intent.getStringExtra("scenarioId"));
        } else if ("logOn".equals(cmd)) {
            PrefsStore.setConfigBool(this, "Logger_OnOff", true);
            AppLogger.init(AppEnvironment.getInstance().getContext(), true);
            Toast.makeText(this, "LOG On", Toast.LENGTH_SHORT).show();
        } else if ("logOff".equals(cmd)) {
            PrefsStore.setConfigBool(this, "Logger_OnOff", false);
            AppLogger.init(AppEnvironment.getInstance().getContext(), false);
            Toast.makeText(this, "LOG Off", Toast.LENGTH_SHORT).show();
        } else if ("touchOn".equals(cmd)) {
            PrefsStore.setConfigBool(this, "ShowTouchRegion", true);
            ObjControlBase.SHOW_TOUCH_REGION = true;
            Toast.makeText(this, "Touch On", Toast.LENGTH_SHORT).show();
        } else if ("touchOff".equals(cmd)) {
            PrefsStore.setConfigBool(this, "ShowTouchRegion", false);
            ObjControlBase.SHOW_TOUCH_REGION = false;
            Toast.makeText(this, "Touch Off", Toast.LENGTH_SHORT).show();
        } else if ("logBroadcast".equals(cmd)) {
            AppLogger.setBroadCastIntent(intent.getStringExtra("action"));
        } else if ("snapshot".equals(cmd)) {
            broadcastSnapshot(intent.getStringExtra("action"));
        } else if ("call".equals(cmd)) {
            PhoneCallReceiver.simulate(intent.getStringExtra("number"), "1".equals(intent.getStringExtra("isBusy")));
        } else if ("sms".equals(cmd)) {
            SMSMessageReceiver.simulate(intent.getStringExtra("number"));
        } else if ("trackEvent".equals(cmd)) {
            String action = intent.getStringExtra("action");
            // A missing or empty action turns tracking off.
            if (action == null || action.length() == 0)
                ObjControl.setTrackIntent(null);
            else {
                Intent trackIntent = new Intent();
                trackIntent.setAction(action);
                ObjControl.setTrackIntent(trackIntent);
            }
        } else if ("searchScenario".equals(cmd)) {
            searchScenario(intent);
        } else if ("setPackage".equals(cmd)) {
            overridePackageName = intent.getStringExtra("package");
        } else if ("showBalloon".equals(cmd)) {
            handleShowBalloon(intent);
        } else if ("clearNoTouch".equals(cmd)) {
            clearNoTouch();
        } else if ("hungryTest".equals(cmd)) {
            handleHungryTest(intent);
        } else if ("scenarioHistory".equals(cmd)) {
            handleScenarioHistory(intent);
        } else if ("getState".equals(cmd)) {
            handleGetState(intent);
        } else if ("setState".equals(cmd)) {
            handleSetState(intent);
        } else if ("logout".equals(cmd)) {
            logout();
        } else if ("heartTest".equals(cmd)) {
            resValue = "1".equals(intent.getStringExtra("on"));
            HeartManager.getInstance().setNetworkTesting(resValue);
        } else if ("speechVolumeType".equals(cmd)) {
            // A non-numeric value throws NumberFormatException here, and in the two numeric
            // branches below.
            AppUtils.SPEECH_VOLUME_TYPE = Integer.valueOf(intent.getStringExtra("value"));
            PrefsStore.setConfigLong(this, "SpeechVolumeType", AppUtils.SPEECH_VOLUME_TYPE);
            Toast.makeText(this, "Volume Type : " + AppUtils.SPEECH_VOLUME_TYPE, Toast.LENGTH_SHORT).show();
        } else if ("errorRetryDelay".equals(cmd)) {
            timeVal = Long.valueOf(intent.getStringExtra("value"));
            SpeechController.getInstance().setErrorRetryDelay(timeVal);
            PrefsStore.setConfigLong(this, "SpeechErrorRetryDelay", timeVal);
            Toast.makeText(this, "Retry Delay : " + timeVal + "ms", Toast.LENGTH_SHORT).show();
        } else if ("speechBalloonPosition".equals(cmd)) {
            speechBalloonPosition = Integer.valueOf(intent.getStringExtra("value"));
            PrefsStore.setConfigLong(this, "SpeechBalloonPosition", speechBalloonPosition);
            Toast.makeText(this, "Balloon Position : " + speechBalloonPosition, Toast.LENGTH_SHORT).show();
        } else if ("callCondExclamation".equals(cmd)) {
            ExclamationManager.getInstance().test(intent);
        } else if ("callTimeExclamation".equals(cmd)) {
            BalloonManager.getInstance().test(intent);
        } else if ("maintenance".equals(cmd)) {
            ServerRequest.setTestMainTenance("1".equals(intent.getStringExtra("value")));
        } else if ("update".equals(cmd)) {
            ServerRequest.setTestUpdate("1".equals(intent.getStringExtra("value")));
        }
    }

    /**
     * params is not read; each pet runs its own hide animation.
     */
    void animateHideAllPets(HashMap<String, Object> params) {
        for(PetControl petControl : pets) {
            petControl.animateHide();
        }
    }
    void launchMainFromPet() {
        AppEnvironment.getInstance().trackScreenView("launch_from_pet");
        openMainMenu(null);
    }

    /**
     * Flips the stored value between "1" and "0". When another app is in front, the pets are
     * removed and rebuilt so addPet applies the new block-touch setting.
     */
    void toggleTouchPet() {
        String data = PrefsStore.getConfigString(this, "setting.home.enable_touch_pet", "1");
        data = "1".equals(data) ? "0" : "1";
        PrefsStore.setConfigString(this, "setting.home.enable_touch_pet", data);
        if (!isHomeApp) {
            hidePets(false, false);
            showPetsIfAllowed(false, System.currentTimeMillis());
        }
    }

    /**
     * Only flips the stored "1"/"0" flag; nothing is refreshed here.
     */
    void toggleNotiControl() {
        final String key = "setting.home.show_noti_control";
        final String data = PrefsStore.getConfigString(this, key, "1");
        PrefsStore.setConfigString(this, key, "1".equals(data) ? "0" : "1");
    }

    /**
     * Resetting screenOnStartTime makes the next check treat the screen as just turned on, so
     * unlock events run again. On init the show is left to the first scheduled check.
     */
    void refreshPetsState(boolean isInit) {
        screenOnStartTime = 0;
        loadBlockedPackages();
        if (!isInit) {
            hidePets(false, false);
            showPetsIfAllowed(false, System.currentTimeMillis());
        }
    }

    void dispatchUiCommand(String command) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("uiCmd", command);
        EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_PET_UI_COMMAND, params);
    }

    void playEventOnAllPets(String eventName) {
        playScenarioOnAllPets(eventName, null, null, false);
    }

    /**
     * Starts at a random index and wraps around, so the first pet to react varies. With 3 pets and
     * n=1 the order is 1, 2, 0.
     */
    void playScenarioOnAllPets(String event, String[] params, PetControl src, boolean force) {
        int nPets = pets.size();
        if (nPets == 0) return;

        int i;
        int n = AppUtils.getRandomInt(nPets);

        for (i = 0; i < nPets; i++) {
            PetControl petControl = pets.get((n + i) % nPets);
            petControl.playNewScenarioByEvent(event, params, force, src);
        }
    }

    /**
     * A package on the block list is still allowed when it is a launcher. A package not on the
     * list is not blocked.
     */
    boolean isPackageBlocked(String pkgName, boolean withHome) {
        // The own app counts as blocked unless withHome is set
        boolean isBlocked = true;
        if (withHome || !pkgName.equals(homePackageName)) {
            boolean contained = blockedPackages.containsKey(pkgName);
            if (contained) {
                long now = ServerTime.getCurrentServerTime();
                if (SystemUtils.isLauncherComponent(this, pkgName, now)) {
                    isBlocked = false;
                }
            } else {
                // contained is false on this branch, so this always unblocks.
                isBlocked = contained;
            }
        }
        return isBlocked;
    }

    /**
     * Rebuilds the set from a comma-separated setting. The three system packages are then always
     * added, so pets never show over them even when the setting is empty.
     */
    void loadBlockedPackages() {
        blockedPackages.clear();
        String value = PrefsStore.getConfigString(this, "setting.home.block_apps", "");
        if (!StringUtil.isEmpty(value)) {
            String[] pkgs = value.split(",");
            for (int i = 0; i < pkgs.length; i++) {
                blockedPackages.put(pkgs[i], true);
            }
        }
        blockedPackages.put("com.android.settings", true);
        blockedPackages.put("com.android.packageinstaller", true);
        blockedPackages.put("com.google.android.packageinstaller", true);
    }

    /**
     * screenJustOn is true only on the first call that sees the screen on after it was off, or
     * after screenOnStartTime was reset. Every other call clears it.
     */
    boolean updateScreenOnState(long now) {
        boolean res = SystemUtils.isScreenOn(this);
        screenJustOn = false;
        if (!res) {
            screenOnStartTime = 0;
        } else {
            if (screenOnStartTime == 0) {
                screenOnStartTime = now;
                screenJustOn = true;
            }
        }
        return res;
    }

    /**
     * petIds is a comma list of object ids, and each id plays on every pet with that id. Returns
     * true if at least one pet played, false for an empty list or no pets.
     */
    boolean playScenarioOnPetIds(String event, String petIds, String[] params, PetControl src, boolean force) {
        if (petIds == null || petIds.length() == 0) return false;
        int nPets = pets.size();
        if (nPets == 0) return false;

        boolean res = false;

        String[] pet_id = petIds.split(",");
        for (String id : pet_id) {
            for (int i = 0; i < nPets; i++) {
                PetControl petControl = pets.get(i);
                if (id.equals(petControl.getObjId())) {
                    petControl.playNewScenarioByEvent(event, params, force, src);
                    res = true;
                }
            }
        }
        return res;
    }

    boolean playEventOnRandomPet(String event, boolean force) {
        return playScenarioOnRandomPet(event, null, null, force);
    }

    /**
     * Returns false only when there are no pets. checkMissedCall uses that result to keep the
     * event pending.
     */
    boolean playScenarioOnRandomPet(String event, String[] params, PetControl src, boolean force) {
        int nPets = pets.size();
        if (nPets == 0) return false;
        int n = AppUtils.getRandomInt(nPets);
        pets.get(n).playNewScenarioByEvent(event, params, force, src);
        return true;
    }

    /**
     * Plays on every control that overlaps src, passing src as the source. Returns false when src
     * is null or nothing overlaps.
     */
    public boolean playScenarioOverlapPet(PetControl src, String event, String[] params, boolean force) {
        if (src == null) return false;
        int nOverlapped = src.getOverlappedControlCount();
        for (int i = 0; i < nOverlapped; i++) {
            src.getOverlappedControl(i).playNewScenarioByEvent(event, params, force, src);
        }
        return nOverlapped > 0;
    }

    /**
     * Needs at least two pets. It then returns true even though the loop skips src, and starts
     * from a random index like playScenarioOnAllPets.
     */
    public boolean playScenarioOthersPet(PetControl src, String event, String[] params, boolean force) {
        int nPets = pets.size();
        if (nPets < 2) return false;
        int n = AppUtils.getRandomInt(nPets);
        for(int i=0; i<nPets; i++) {
            int index = (n + i) % nPets;
            PetControl control = pets.get(index);
            if (control == src) continue;   // 이벤트를 유발한 컨트롤은 제외함
            control.playNewScenarioByEvent(event, params, force, src);
        }
        return true;
    }
    
    /**
     * Only one voice balloon window exists at a time. If it already exists, only its text is
     * updated and its hide timer is left running. A new window is created only while some pet is
     * recording.
     */
    void showVoiceBalloon(String message, long delay) {
        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "showVoiceBalloon");
        }
        if (!SystemUtils.checkCanDrawOverlays(this))
            return;

        PetControl control = (PetControl)SpeechController.getInstance().getRecordingPet();
        if (control != null) {
            String petName = control.getUserPetInfo().getName();
            // Both the localized placeholder and the literal "[PET_NAME]" are replaced with the
            // recording pet's name.
            message = message.replace(getString(R.string.etc_voice_scenario_pet_name), petName);
            message = message.replace("[PET_NAME]", petName);
        }
        if (control != null && voiceBalloonView == null) {
            // Position 0 uses a narrow balloon at the top right, limited to 157dp by 85dp. Any
            // other value uses a balloon 70dp high and as wide as the display minus 30dp, at the
            // bottom center.
            boolean flip = speechBalloonPosition == 0;

            int maxWidth;
            if (flip)
                maxWidth = DisplayUtils.PixelFromDP(157);
            else
                maxWidth = DisplayUtils.getDisplayWidth(false) - DisplayUtils.PixelFromDP(30);
            int maxHeight = flip ? DisplayUtils.PixelFromDP(85) : DisplayUtils.PixelFromDP(70);
            voiceBalloonView = new FrameLayout(this);
            FrameLayout layout = (FrameLayout)ViewUtils.safeInflate(this,
                    flip ? R.layout.view_speech_balloon : R.layout.view_speech_balloon_2, voiceBalloonView);
            layout.setAlpha(0.96f);
            TextView tv = (TextView) layout.findViewById(R.id.tv_speech_text);
            tv.setText(message);
            tv.setMaxWidth(maxWidth);
            FrameLayout.LayoutParams lpBalloon = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpBalloon.gravity = flip ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            voiceBalloonView.addView(layout, lpBalloon);

            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(maxWidth, maxHeight, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = flip ? Gravity.TOP | Gravity.RIGHT : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            params.x = flip ? DisplayUtils.PixelFromDP(2) : 0;
            // Top-right balloons sit a fifth of the display height down, offset 2dp from the right
            // edge. Bottom balloons sit 2dp above the bottom.
            params.y = flip ? DisplayUtils.getDisplayHeight(false) / 5 : DisplayUtils.PixelFromDP(2);

            // If the window cannot be added, the field is reset so the next call can try again,
            // and no hide is scheduled.
            try {
                wm.addView(voiceBalloonView, params);
            } catch (Throwable e) {
                voiceBalloonView = null;
            }

            if (voiceBalloonView != null) {
                scheduleVoiceBalloonHide(delay);
            }
        } else if (voiceBalloonView != null) {
            TextView tv = (TextView)voiceBalloonView.findViewById(R.id.tv_speech_text);
            tv.setText(message);
        }
    }

    /**
     * A non-positive retry delay means no retry balloon. Otherwise "..." is shown for that delay.
     */
    void showRetryBalloon() {
        long delay = SpeechController.getInstance().getErrorRetryDelay();
        if (delay > 0)
            showVoiceBalloon("...", SpeechController.getInstance().getErrorRetryDelay());
    }

    /**
     * Cancels any earlier timer first, so the latest call decides when the balloon disappears.
     */
    void scheduleVoiceBalloonHide(long delay) {
        cancelVoiceBalloonTask();
        voiceBalloonTask = new DelayedCommand(delay);
        voiceBalloonTask.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command sender) {
                voiceBalloonTask = null;
                hideVoiceBalloon();
            }
        });
        voiceBalloonTask.execute();
    }

    void cancelVoiceBalloonTask() {
        if (voiceBalloonTask != null) {
            voiceBalloonTask.cancel();
            voiceBalloonTask = null;
        }
    }

    /**
     * The field is cleared at once while the slide-out animation still runs, so a new balloon can
     * be created meanwhile. The old window, carried in the listener's tag, is removed when the
     * animation ends.
     */
    void hideVoiceBalloon() {
        if (voiceBalloonView != null) {
            if (AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "hideVoiceBalloon");
            }
            boolean flip = speechBalloonPosition == 0;
            // Top-right balloons slide out sideways and bottom ones downward, by half their size.
            ViewUtils.moveAndHideView(false, voiceBalloonView.getChildAt(0), flip ? 0.5f : 0, flip ? 0 : 0.5f, new ViewUtils.TaggedAnimationEndListener(voiceBalloonView) {
                @Override
                public void onViewAnimationEnd() {
                    WindowManager wm = (WindowManager)PetService.this.getSystemService(Context.WINDOW_SERVICE);
                    try {
                        wm.removeView((View) this.tag);
                    } catch (Throwable e) {
                    }
                }
            });
            voiceBalloonView = null;
        }
    }

    /**
     * The service itself is the listener, so completion reaches onCommandCompleted. That re-runs
     * checkCurrentState, which schedules the next check, keeping the loop going.
     */
    void scheduleStateCheck(long delay) {
        cancelCheckTask();
        checkTask = new DelayedCommand(delay);
        checkTask.setOnCommandResult(this);
        checkTask.execute();
    }

    void cancelCheckTask() {
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
    }

    /**
     * Cancels the 5-minute absent-SMS check started by onNewSms.
     */
    void cancelAbsentNoti() {
        if (absentNotiTask != null) {
            absentNotiTask.cancel();
            absentNotiTask = null;
        }
    }

    void sendStartBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.qualavik.mylittlepet.START_PET_SERVICE");
        sendBroadcast(intent);
    }

    /**
     * The periodic check: it refreshes screen, keyguard and foreground package, updates the move
     * mode, shows or hides the pets, fires unlock events and reschedules itself. noKeyguardCheck
     * is true for USER_PRESENT, where the keyguard marker is ignored.
     */
    void checkCurrentState(boolean noKeyguardCheck) {
        long now = System.currentTimeMillis();

        boolean screenOn = updateScreenOnState(now);
        // When the screen has just turned on, any missed-sound alarm is cleared and the chance
        // that pets appear this time is rolled again.
        if (screenJustOn) {
            AlarmScheduler.getInstance().clearMissedSoundAlarm();
            updatePhotoProbability();
        }

        String pkgName = getCurrentForegroundPackage(now);
        // "KG" is the marker getCurrentForegroundPackage returns while the keyguard is up.
        boolean keyguardOn = !noKeyguardCheck && "KG".equals(pkgName);
        if (screenJustOn && keyguardOn || lastKeyguardOn || keyguardOn) {
        }
        boolean pkgChanged;

        // Leaving the keyguard with the screen already on counts as a fresh start. Unlock events
        // therefore fire when the user unlocks, not when the screen lights.
        if (screenOn && !screenJustOn && lastKeyguardOn && !keyguardOn) {
            // keyguard off
            screenJustOn = true;
        }
        lastKeyguardOn = keyguardOn;

        // A new photo forces pets to be allowed and, if they are already visible, schedules the
        // photo balloon. Only one photo check runs at a time, because photoCheckTask stays
        // non-null until it fires.
        if (photoCheckTask == null && PhotoManager.getInstance().checkNewPhoto()) {
            isShowPetProbability = true;
            if (this.petsVisible) {
                schedulePhotoCheck();
                pkgChanged = true;
            } else {
                pkgChanged = false;
            }
        } else {
            pkgChanged = false;
        }
        // Everything in this block runs only when the foreground package differs from the last
        // check.
        if (!pkgName.equals(currentPackage)) {
            currentPackage = pkgName;
            boolean homeButtonMode = SystemUtils.isLauncherComponent(this, pkgName, now);
            // pkgChanged now means the launcher status flipped. Moving from one non-launcher app
            // to another leaves it false.
            pkgChanged = isCurrentPackageIsLauncher != homeButtonMode;
            isCurrentPackageIsLauncher = homeButtonMode || (PetService.this.debugMode && "applepie4.com.hellopettester".equals(pkgName));
            isHomeApp = homePackageName.equals(pkgName);
            // Limited mode covers every app that is neither a launcher nor this app.
            isLimitedMode = !isCurrentPackageIsLauncher && !isHomeApp;
            if (firstCheck && PetService.isLimitedMode)
                pendingModeChange = true;

            if (AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_PET, "Current Package : " + pkgName);
            }

            if (pkgChanged) {
                EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_MODE_CHANGED, isLimitedMode);
                if (AppLogger.canLog) {
                    AppLogger.writeLog(AppLogger.TAG_PET, "Pet Move Mode Changed : " + getCurrentMoveMode());
                }

                // Entering limited mode stops any running speech session.
                if (PetService.isLimitedMode) {
                    stopSensorSession();
                }
            }
            // Any exception while adding queued pets is swallowed, so the check still reaches the
            // show/hide step and reschedules.
            try {
                refreshPets();
            } catch (Exception e) {
            }
        }
        firstCheck = false;

        // Pets may show only when no call is active, the package is not blocked (this app counts
        // as blocked), the screen is on and the keyguard is down. Otherwise they are hidden and
        // the shake sensor stops.
        if (!this.suspended && !isPackageBlocked(pkgName, false) && screenOn && !keyguardOn) {
            Time tmLocal = new Time();
            tmLocal.set(now);
            AppEnvironment.getInstance().updateCurrentHour(tmLocal);

            // If no new set was shown (the pets were already visible or not allowed) but the
            // launcher status changed, the visible pets switch move mode where they are.
            if (!showPetsIfAllowed(false, now) && pkgChanged) {
                changeMoveMode();
            }
            // Pending events play at most once per screen-on or unlock.
            if (screenJustOn) {
                checkPendingEvents(now, tmLocal);
            }
            checkEventContacts(now, tmLocal);

            // The shake sensor runs only when it is enabled in settings and a launcher is in
            // front.
            if (useSensor && isCurrentPackageIsLauncher) {
                ShakeSensor.getInstance().start(this);
            } else {
                ShakeSensor.getInstance().stop(this);
            }
        } else {
            hidePets(false, false);
            ShakeSensor.getInstance().stop(this);
        }

        // The next check comes after 1 second while the screen is on, 30 minutes while it is off.
        scheduleStateCheck(screenOn ? shortCheckInterval : longCheckInterval);
    }

    /**
     * Fetches the day's event contacts once per day change. The result arrives asynchronously, so
     * the first unlock of a day may still see the old list or null.
     */
    void checkEventContacts(long now, Time tmLocal) {
        if (lastDate == null || lastDate.monthDay != tmLocal.monthDay) {
            lastDate = tmLocal;
            // Event contacts at this date
            EventContactsCommand cmd = new EventContactsCommand();
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    eventContacts = ((EventContactsCommand)command).getEventContacts();
                }
            });
            cmd.execute();
        }
    }

    /**
     * missedCall stays set when no pet could play it, which happens when there are no pets.
     * checkPendingEvents then replays it at the next unlock. A missed-sound alarm is reserved in
     * every case.
     */
    void checkMissedCall() {
        Contact contact = ContactCommand.getLastCallContact();
        if (contact != null) {
            missedCall = !playEventOnRandomPet(contact.displayName == null ? "missedCall" : "friendMissedCall", false);
            AlarmScheduler.getInstance().reserveMissedSoundAlarm(0);
        }
    }

    /**
     * contact must be non-null. The event plays at once on a random pet. If absent notification is
     * on, unread messages are counted after 300000 ms (5 minutes), and the missed-sound alarm is
     * armed when any remain.
     */
    void onNewSms(final Contact contact) {
        playEventOnRandomPet(contact.displayName == null ? "sms" : "friendSms", false);

        cancelAbsentNoti();
        String value = PrefsStore.getConfigString(PetService.this, "setting.noti.absent_noti", "0");
        if ("1".equals(value)) {
            absentNotiTask = new DelayedCommand(300000);
            absentNotiTask.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    UnreadCountCommand cmd = new UnreadCountCommand();
                    cmd.setOnCommandResult(new Command.CommandListener() {
                        @Override
                        public void onCommandCompleted(Command command) {
                            // The setting is read again because it may have been turned off during
                            // the wait.
                            String value = PrefsStore.getConfigString(PetService.this, "setting.noti.absent_noti", "0");
                            if ("1".equals(value)) {
                                int cnt = ((UnreadCountCommand) command).getUnreadCount();
                                missedSms = cnt > 0;
                                if (missedSms) {
                                    AlarmScheduler.getInstance().reserveMissedSoundAlarm(1000);
                                }
                            }
                            absentNotiTask = null;
                        }
                    });
                    cmd.execute();
                }
            });
            absentNotiTask.execute();
        }
    }

    /**
     * Order of precedence: the test override, then the keyguard marker "KG", then the system's
     * foreground package.
     */
    String getCurrentForegroundPackage(long now) {
        String res;
        if (overridePackageName != null) {
            res = overridePackageName;
        } else if (SystemUtils.isKeyguardOn(this)) {
            res = "KG";
        } else {
            res = SystemUtils.getForegroundAppPackagename(PetService.this, now);
        }
        return res;
    }

    /**
     * Plays at most one event per unlock, in this order: event contacts, missed SMS, missed call,
     * no-touch, then a plain unlock on all pets.
     */
    void checkPendingEvents(long now, Time tmLocal) {
        if (eventContacts != null && eventContacts.size() > 0) {
            EventContactsCommand.EventContact contact = eventContacts.get(0);
            PetControl.currentContactName = contact.name;
            // eventType 3 plays "birthday" and any other type plays "anniversary". The contact is
            // removed only if a pet played it, so it is retried at the next unlock.
            boolean res = contact.eventType == 3 ? playEventOnRandomPet("birthday", false) : playEventOnRandomPet("anniversary", false);
            if (res)
                eventContacts.remove(0);
        } else if (missedSms) {
            missedSms = false;
            Contact contact = ContactCommand.getLastSMSContact();
            // A missing contact returns early and leaves randomPhotoPending unchanged.
            if (contact == null) return;
            playEventOnRandomPet(contact.displayName == null ? "missedSms" : "friendMissedSms", false);
        } else if (missedCall) {
            missedCall = false;
            Contact contact = ContactCommand.getLastCallContact();
            if (contact == null) return;
            playEventOnRandomPet(contact.displayName == null ? "missedCall" : "friendMissedCall", false);
        } else if (now - screenOnStartTime > 60000 &&
                ProfileManager.getUserActionData().needNoTouchEvent(now, tmLocal)) {
            // Reached only when the screen has been on for more than 60 seconds and the user
            // action data asks for it. Screen on at t and unlocked at t+90s gives 90000 > 60000.
            playEventOnRandomPet("noTouch", false);
        } else {
            playEventOnAllPets("unlock");
        }
        // Arms one random photo balloon for the next handleNewPhoto.
        randomPhotoPending = true;
    }

    void notifyBatteryUsage(int level) {
        // The level is passed as the single scenario parameter, so 15 becomes ["15"].
        playScenarioOnRandomPet("batteryUsage", new String[]{"" + level}, null, false);
    }

    void notifyBatteryLevel(int level) {
        playScenarioOnRandomPet("batteryLevel", new String[]{"" + level}, null, false);
    }

    void onExclamation(ExclamationData exclInfo) {
    }

    /**
     * feedRequest is cleared first, so feeding can be requested again even after an error. On
     * success the login data in the response is stored before the pet's feed time is updated and
     * the feed scenario is forced.
     */
    void onFeedResponse(ServerRequest req) {
        feedRequest = null;
        if (req.getErrorCode() != 0) {
            DialogHelper.showSystemAlert(this, req.getErrorMsg());
        } else {
            ProfileManager.getInstance().setLoginData(req.getBody(), false);
            PetControl control = (PetControl)req.getData();
            control.getUserPetInfo().updateFeedTime(ServerTime.getCurrentServerTime());
            control.playNewScenarioByEvent("feed", true);

            AppEnvironment.getInstance().trackScreenView("feed_at_home");
        }
    }

    /**
     * Uses the same random-start rotation as playScenarioOnAllPets.
     */
    void playScenarioByIdOnAllPets(String scenarioId) {
        int nPets = pets.size();
        if (nPets == 0) return;
        int n = AppUtils.getRandomInt(nPets);
        for (int i=0; i<nPets; i++) {
            PetControl control = pets.get((n + i) % nPets);
            control.playScenarioById(scenarioId);
        }
    }

    /**
     * Builds rows such as "[09:05:03, petObjId] scenarioId.name". "??" is used when the snapshot
     * has no pet info.
     */
    void fillHistoryRow(View convertView, PetSnapshot pshot) {
        Time time = new Time();
        time.set(pshot.time);
        String petId = "??";
        if (pshot.petInfo != null)
            petId = pshot.petInfo.getObjId();
        String strBuff = String.format("[%02d:%02d:%02d, %s] %s.%s", time.hour, time.minute, time.second,
                petId, pshot.scenario.getScenarioId(), pshot.scenario.getName());
        TextView tv = (TextView)convertView.findViewById(R.id.tv_row_title);
        tv.setText(strBuff);
    }

    /**
     * Scrolls only when the user was already at the end. With 10 items and index 9 the last
     * visible, last is 10, which equals the count, so after the add the list jumps to the new item
     * at index 10.
     */
    void addHistoryItem(PetSnapshot pshot) {
        if (historyAdapter == null) return;
        int last = historyListView.getLastVisiblePosition() + 1;

        boolean atLast = last >= historyAdapter.getCount();
        historyAdapter.add(pshot);
        historyAdapter.notifyDataSetChanged();
        if (atLast)
            historyListView.setSelection(last);
    }

    /**
     * Creates the overlay once; later calls do nothing while it exists. It also subscribes to
     * scenario history events, which hideScenarioHistory unsubscribes.
     */
    void showScenarioHistory() {
        if (scenarioHistoryView == null) {
            scenarioHistoryView = (FrameLayout) ViewUtils.safeInflate(this, R.layout.view_scenario_history, null);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.addView(scenarioHistoryView, createHistoryLayoutParams(historyExpanded));
            View toggleButton = scenarioHistoryView.findViewById(R.id.sh_toggle_button);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    historyExpanded = !historyExpanded;
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    wm.updateViewLayout(scenarioHistoryView, createHistoryLayoutParams(historyExpanded));
                }
            });
            historyAdapter = new ArrayAdapter<PetSnapshot>(this, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = ViewUtils.safeInflate(PetService.this, R.layout.row_scenario_history, null);
                    }
                    // hideScenarioHistory nulls the adapter field, so rows drawn after that are
                    // left unfilled.
                    if (historyAdapter != null) {
                        PetSnapshot pshot = historyAdapter.getItem(position);
                        fillHistoryRow(convertView, pshot);
                    }
                    return convertView;
                }
            };
            historyListView = (ListView) scenarioHistoryView.findViewById(R.id.sh_list_view);
            historyListView.setAdapter(historyAdapter);

            EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_SCENARIO_HISTORY, this);
        }
    }

    /**
     * The panel is 250dp wide and anchored to the right. Collapsed, x is 25dp - 250dp = -225dp,
     * which leaves only a 25dp strip with the toggle on screen.
     */
    WindowManager.LayoutParams createHistoryLayoutParams(boolean expand) {
        int px_width = DisplayUtils.PixelFromDP(250);
        int px_toggleWidth = DisplayUtils.PixelFromDP(25);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(px_width, ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        if (expand)
            params.x = 0;
        else
            params.x = px_toggleWidth - px_width;
        params.y = 0;
        params.gravity = Gravity.RIGHT | Gravity.FILL_VERTICAL;
        return params;
    }

    /**
     * Removal errors are ignored. All panel references are cleared and the observer removed, so
     * addHistoryItem returns early afterwards.
     */
    void hideScenarioHistory() {
        if (scenarioHistoryView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                wm.removeView(scenarioHistoryView);
            } catch (Throwable e) {
            }

            scenarioHistoryView = null;
            historyAdapter = null;
            historyListView = null;
            EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_SCENARIO_HISTORY, this);
        }
    }

    /**
     * Prefers the first pet that already shows special notification views, provided it also has
     * exclamation resources. Otherwise it scans from a random index for one of the user's own,
     * non-visiting pets with exclamation resources. May return null.
     */
    PetControl findPetForNotification() {
        PetControl petControl = null;
        for (PetControl pc : pets) {
            if (pc.hasSpecialNotiViews()) {
                petControl = pc;
                break;
            }
        }
        if (petControl == null || !petControl.hasExclamationRes()) {
            // 특별한 경우가 아니면 결정적 알림이 있는 펫을 우선해서 선택함
            int nPets = pets.size();
            int n = AppUtils.getRandomInt(nPets);
            petControl = null;
            for (int i=0; i<nPets; i++) {
                PetControl candidate = pets.get((n + i) % nPets);
                UserPetInfo pi = candidate.getUserPetInfo();
                if (pi == null || pi instanceof VisitingPetInfo) continue;
                if (candidate.hasExclamationRes()) {
                    petControl = candidate;
                    break;
                }
            }
        }
        return petControl;
    }

    /**
     * -1 lets BalloonManager choose the resource index for the pet's id; any other value is used
     * directly. If a condition exclamation is already showing, the current balloon log is
     * cancelled instead.
     */
    void showInteractiveBalloon(int dataRes) {
        int dataId = dataRes;

        InteractiveLog balloonInfo = BalloonManager.getInstance().getCurrentBalloon();
        if (balloonInfo == null) {
            if (AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_DECO, "No Avail Info");
            }
            return;
        }
        if (hasExclamation(false)) {
            if (AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_DECO, "Exists Condition Exclamation!!");
            }
            BalloonManager.getInstance().cancelCurrentLog();
            return;
        }

        PetControl petControl = findPetForNotification();
        if (petControl == null) {
            if (AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_DECO, "No Avail Pet");
            }
            return;
        }
        clearFirstPetNotiViews();

        UserPetInfo pi = petControl.getUserPetInfo();
        int scenarioNo = dataId == -1 ? BalloonManager.getInstance().getResIndex(pi.getPetId()) : dataId;
        balloonInfo.updateInfo(pi.getObjId(), pi.getPetId(), scenarioNo);

        petControl.showInteractiveBalloon(balloonInfo);
    }

    /**
     * Clears the first pet's special notification views unless it has exclamation resources. Does
     * nothing when there are no pets.
     */
    void clearFirstPetNotiViews() {
        if (pets.size() == 0) return;
        PetControl control = pets.get(0);
        if (!control.hasExclamationRes()) {
            control.clearAllSpecialNotiViews();
        }
    }

    /**
     * Acts only while pets are visible. The parameter is "weekDay_hour", so Monday at 15:00 gives
     * "1_15".
     */
    void onHourChanged(Time date) {
        String value;

        if (petsVisible) {
            value = date.weekDay + "_" + date.hour;
            playScenarioOnRandomPet("hourChange", new String[]{ value }, null, false);
        }
    }

    /**
     * The pet's info must be a VisitingPetInfo or the cast throws. The pet is removed without
     * saving its home setting, and its saved data is deleted.
     */
    void removeVisitingPet(PetControl petControl) {
        VisitingPetInfo pi = (VisitingPetInfo) petControl.getUserPetInfo();
        if (pi != null) {
            if (SystemUtils.isScreenOn(this)) {
            }
            removePet(petControl, false, false, false);
            petControl.removeSavedData();
        }
    }

    /**
     * Removal errors are ignored; the field is cleared so the menu counts as closed.
     */
    void hidePetMenu() {
        if (petMenuView != null) {
            if (AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "hidePetMenu");
            }
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                wm.removeView(petMenuView);
            } catch (Throwable e) {
            }
            petMenuView = null;
        }
    }

    /**
     * Only the first partial result is shown, for the default 5 seconds. The list must not be
     * empty.
     */
    void showBalloonFromList(ArrayList<String> messages) {
        showVoiceBalloon(messages.get(0), defaultBalloonDuration);
    }

    /**
     * Every value is sent as a string. Event contacts are joined with ", ", and each pet's
     * snapshot goes in "pet_0", "pet_1" and so on.
     */
    void broadcastSnapshot(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("logOn", AppLogger.canLog ? "1" : "0");
        intent.putExtra("broadcastOn", AppLogger.canBroadcast() ? "1" : "0");
        intent.putExtra("speechVolumeType", "" + AppUtils.SPEECH_VOLUME_TYPE);
        intent.putExtra("rawDataSerial", "" + RawDataManager.getInstance().getDataVersion());
        intent.putExtra("lastPackageName", currentPackage);
        intent.putExtra("currentMode", getCurrentMoveMode().toString());
        intent.putExtra("hasMissedCallEvent", missedCall ? "1" : "0");
        intent.putExtra("hasMissedSMSEvent", missedSms ? "1" : "0");
        if (eventContacts != null && eventContacts.size() > 0) {
            int sz = eventContacts.size();
            String temp = "";
            for(int i=0; i<sz; i++) {
                EventContactsCommand.EventContact evt = eventContacts.get(i);
                if (i == 0)
                    temp = evt.toString();
                else
                    temp += ", " + evt.toString();
            }
            intent.putExtra("eventContacts", temp);
        }
        intent.putExtra("useSensor", useSensor ? "1" : "0");
        intent.putExtra("nextPetDate", "0");
        intent.putExtra("reservedPet", "");

        intent.putExtra("nextCondExclamation", ExclamationManager.getInstance().getSnapshotInfo());
        intent.putExtra("nextTimeExclamation", BalloonManager.getInstance().getSnapshotInfo());

        int sz = pets.size();
        for(int i=0; i<sz; i++) {
            PetControl control = pets.get(i);
            intent.putExtra("pet_" + i, control.getSnapshot());
        }
        sendBroadcast(intent);
    }

    /**
     * Looks up the comma-separated scenario ids in "no", or searches by event when "no" is empty.
     * It broadcasts a string array with one entry per scenario, each followed by its actions as
     * "\n[index] details".
     */
    void searchScenario(Intent intent) {
        Scenario[] scenarios = null;
        String[] res;
        String petId = intent.getStringExtra("petId");
        String no = intent.getStringExtra("no");
        String event = intent.getStringExtra("event");
        ObjResource pet = ObjResourceManager.getInstance().loadObjResource(this, "pet", petId);
        if (!StringUtil.isEmpty(no)) {
            String[] ss = no.split(",");
            scenarios = new Scenario[ss.length];
            for(int i=0; i<scenarios.length; i++)
                scenarios[i] = pet.getScenarioById(ss[i]);
        } else {
            scenarios = pet.searchScenario(event);
        }
        int count = scenarios == null ? 0 : scenarios.length;
        res = new String[count];
        for(int i=0; i<count; i++) {
            StringBuilder sb = new StringBuilder(scenarios[i].toString());
            ScenarioAction[] actions = scenarios[i].getActions();
            if (actions != null) {
                for (int j = 0; j < actions.length; j++) {
                    sb.append("\n[").append(j).append("] ").append(actions[j].getDetails(pet));
                }
            }
            res[i] = sb.toString();
        }
        Intent result = new Intent();
        result.setAction(intent.getStringExtra("action"));
        result.putExtra("result", res);
        sendBroadcast(result);
    }

    /**
     * Only successful results feed. The first pet is fed, with the "isVideo" extra passed as
     * fromPhoto. With no pets the feed waits in pendingFeed.
     */
    void handlePhotoResult(Intent params) {
        boolean succeed = params.getBooleanExtra("isSucceeded", false);
        if (succeed) {
            if (pets.size() > 0) {
                boolean usePhoto = params.getBooleanExtra("isVideo", false);
                feedPet(pets.get(0), usePhoto);
            } else {
                pendingFeed = true;
            }
        }
    }

    /**
     * Hides the pets and requires the next show to happen outside limited mode, with a mode-change
     * scenario.
     */
    void onModeReset() {
        hidePets(false, false);
        pendingModeChange = true;
    }

    void clearNoTouch() {
        // Moves the last touch time back by 24 hours (86400000 ms) so the no-touch event can fire.
        ProfileManager.getUserActionData().updateTouchPetTime(-24 * 60 * 60 * 1000L);
    }

    /**
     * Waits 1 second. While no photo has ever been recorded (lastPhotoDate 0) it passes null, so
     * handleNewPhoto takes its first-photo path. Clearing photoCheckTask lets checkCurrentState
     * schedule the next check.
     */
    void schedulePhotoCheck() {
        photoCheckTask = new DelayedCommand(1000);
        photoCheckTask.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                boolean isFirst = PrefsStore.getLongValue(AppEnvironment.getInstance().getContext(), "lastPhotoDate", 0) == 0;
                BGPhotoItem newPhoto = null;
                if (PhotoManager.getInstance().checkNewPhoto())
                    newPhoto = PhotoManager.getInstance().getNewPhotoItem();
                handleNewPhoto(isFirst ? null : newPhoto);
                photoCheckTask = null;
            }
        });
        photoCheckTask.execute();
    }

    /**
     * When the sensor is turned on, it starts now only if a launcher is in front and pets are
     * visible; otherwise checkCurrentState starts it later.
     */
    void updateSensorUse() {
        String value = PrefsStore.getConfigString(PetService.this, "setting.sensor.use_sensor", "0");
        useSensor = "1".equals(value);
        if (!useSensor) {
            ShakeSensor.getInstance().stop(this);
        } else {
            if (isCurrentPackageIsLauncher && petsVisible) {
                ShakeSensor.getInstance().start(this);
            }
        }
    }

    /**
     * Pets are always allowed before the first photo is recorded. After that, the draw from
     * getRandomInt(100) must land in 30..39, a band of ten values.
     */
    void updatePhotoProbability() {
        boolean isFirst = PrefsStore.getLongValue(AppEnvironment.getInstance().getContext(), "lastPhotoDate", 0) == 0;
        int n = AppUtils.getRandomInt(100);
        isShowPetProbability = isFirst || (30 <= n && n < 40);
    }

    /**
     * Does nothing without pets. A given photo is shown and its date recorded. With no photo and
     * none recorded yet, a random photo is tried. Otherwise one random photo may follow a handled
     * unlock.
     */
    void handleNewPhoto(BGPhotoItem photo) {
        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_PHOTO, "handleCheckNewPhotoTimer : " + photo);
        }

        if (this.pets.size() == 0) return;

        if (photo != null) {
            showPhotoBalloon(photo, true);
        } else if (PrefsStore.getLongValue(PetService.this, "lastPhotoDate", 0) == 0) {
            if (AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_PHOTO, "tryShowFirstPhoto");
            }
            BGPhotoItem item = PhotoManager.getInstance().selectRandomPhoto();
            if (item != null) {
                showPhotoBalloon(item, true);
            } else {
                if (AppLogger.canLog) {
                    AppLogger.writeLog(AppLogger.TAG_PHOTO, "No Face Photo");
                }
            }
        } else {
            if (this.randomPhotoPending) {
                this.randomPhotoPending = false;
                // Compared against a draw from getRandomInt(1000). The threshold is 200 normally,
                // 100 in hungry mode and 70 when the server value is "1"; n = 150 therefore shows
                // a photo only in normal mode.
                int n = AppUtils.getRandomInt(1000);
                int th = photoFrequencyHigh ? 100 : 200;
                boolean photoLocked = "1".equals(ServerTime.isHomePetVisible());
                int threshold = photoLocked ? 70 : th;
                if (n < threshold) {
                    BGPhotoItem item = PhotoManager.getInstance().selectRandomPhoto();
                    if (item != null) {
                        showPhotoBalloon(item, false);
                    }
                }
            }
        }
    }

    /**
     * Acts only while the screen is off. It plays the first home pet's sound and reserves the
     * alarm again, so the sound repeats until the screen turns on, when checkCurrentState clears
     * the alarm.
     */
    void handleMissedSound() {
        if (!SystemUtils.isScreenOn(this)) {
            UserPetInfo up = ProfileManager.getPets().getFirstHomePetInfo(true);
            if (up == null) return;
            SoundManager.getInstance().playPetSoundWithInfo(up);
            AlarmScheduler.getInstance().reserveMissedSoundAlarm(0);
        }
    }

    /**
     * A stored exit flag refuses all work and asks not to be restarted. A null intent, as on a
     * system restart, keeps the service sticky. The two toggles return early; every other action
     * falls through to START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (exitFlag) return Service.START_NOT_STICKY;
        if (intent == null) return Service.START_STICKY;

        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "onStartCommand : " + intent);
        }
        String action = intent.getAction();
        if (ACTION_BLOCK_TOUCH.equals(action)) {
            toggleTouchPet();
            return START_STICKY;
        } else if (ACTION_EXIT_APP.equals(action)) {
            return exitApp();
        } else if (ACTION_QUICK_MENU.equals(action)) {
            toggleNotiControl();
            return START_STICKY;
        } else if (ACTION_UDPATE_BLOCKED.equals(action)) {
            loadBlockedPackages();
        } else if (ACTION_UPDATE_NOTIFICATION.equals(action)) {
            refreshPetsState(false);
        } else if (ACTION_MISSED_SOUND.equals(action)) {
            handleMissedSound();
        } else if (ACTION_UPDATE_SENSOR.equals(action)) {
            updateSensorUse();
        } else if (ACTION_TEST_CMD.equals(action)) {
            handleTestCommand(intent);
        } else if (ACTION_TRY_TO_HIDE.equals(action)) {
            hidePets(false, false);
        } else if (ACTION_START_HELPER.equals(action)) {
            openUsageAccessSettings();
        } else if (ACTION_SHOW_EXCLAMATION.equals(action)) {
            onExclamation((ExclamationData) intent.getParcelableExtra("data"));
        }
        return START_STICKY;
    }

    /**
     * Stores the exit flag first so onCreate and onStartCommand refuse later starts, then stops
     * the service and opens MainActivity with "exitApp" in a cleared task. A failed launch is
     * ignored.
     */
    int exitApp() {
        PrefsStore.setBoolValue(this, "isExit", true);
        stopService(this);
        try {
            Intent intent = MainActivity.getIntentFromNoti(this, null);
            intent.putExtra("exitApp", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch(Throwable e) {
        }
        return START_NOT_STICKY;
    }

    /**
     * The server path runs when the feed is not from a photo and the cookie count is not negative,
     * with at most one request in flight. Otherwise the pet is fed locally: its feed time is set
     * from server time and the "feed" scenario is forced.
     */
    void feedPet(PetControl control, boolean fromPhoto) {
        if (!fromPhoto && ProfileManager.getProfile().getCookieCount() >= 0) {
            if (feedRequest == null) {
                feedRequest = new ServerRequest(this, AppUtils.getAPIUrl("FeedingPet"));
                String petId = control.getUserPetInfo().getObjId();
                feedRequest.addPostBodyVariable("petUid", petId);
                feedRequest.addPostBodyVariable("cookie", "1");
                feedRequest.setData(control);
                feedRequest.setOnCommandResult(new Command.CommandListener() {
                    @Override
                    public void onCommandCompleted(Command sender) {
                        onFeedResponse((ServerRequest)sender);
                    }
                });
                feedRequest.execute();
            }
        } else {
            AppEnvironment.getInstance().trackScreenView("feed_at_home");
            control.getUserPetInfo().updateFeedTime(ServerTime.getCurrentServerTime());
            control.playNewScenarioByEvent("feed", true);
        }
    }

    /**
     * Builds an overlay pet from the current settings, attaches its window, then adds it to pets;
     * if addView throws, the pet is never listed. Visiting pets show in date view, and the user's
     * own pets become the guide balloon target.
     */
    PetControl addPet(String petId, UserPetInfo pi) {
        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_PET, "Add Pet : " + petId);
        }
        boolean blockImage = PrefsStore.getConfigString(this, "setting.home.enable_touch_pet", "1").equals("0");
        boolean isPhone = !lastKeyguardOn;

        PetControl control = new PetControl(PetService.this.getApplicationContext(), true);
        // Scales against a 720px-wide baseline, so a 1080px display gives 1.5.
        control.changeBaseImageScale(DisplayUtils.getDisplayWidth(false) / 720f);
        control.setCanMove(true);
        control.setViewScale(1.2f);
        control.setUserPetInfo(pi);
        control.setBlockTouch(blockImage);
        control.setDraggable(true);
        control.setObjControlEvent(this);
        control.setIsTypePhone(isPhone);
        control.setSupportDoubleTap(true);
        control.setDistanceScale(0.84f);
        control.loadHomePetSetting();
        control.setCanReceiveHeart(control.isMyPet());

        if (pi != null && pi instanceof VisitingPetInfo) {
            control.showInDateView(true);
        } else {
            GuideBalloonManager.getInstance().setCurrentPetControl(control);
        }

        Point position = control.getObjPosition();
        // The pet faces the center: in the left half it faces right, in the right half it faces
        // left.
        if (position.x < lastDisplaySize.x / 2) {
            control.setPetDirection(ObjControlBase.PetDirection.Right);
        } else {
            control.setPetDirection(ObjControlBase.PetDirection.Left);
        }
        WindowManager.LayoutParams lpPet = ViewUtils.getSystemWindowLayoutParams(position.x, position.y, control.getBlockTouch(), true);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        wm.addView(control, lpPet);
        pets.add(control);
        control.setResInfo("pet", petId);
        control.moveObjPosition(position, true);

        return control;
    }

    /**
     * Adds queued pets only while the pets are shown. While they are hidden the queue is dropped,
     * because showPetsIfAllowed builds the pets itself.
     */
    void refreshPets() throws Exception {
        if (!petsVisible) {
            pendingPets.clear();
            photoDbSynced = false;
            return;
        }
        if (!pendingPets.isEmpty()) {
            for(UserPetInfo pi : pendingPets) {
                addPet(pi.getPetId(), pi);
            }
            pendingPets.clear();
        }
    }

    /**
     * checkMissedMenu is not a name here; checkMenu is passed through to each pet, and the result
     * is true if any pet reports an exclamation.
     */
    boolean hasExclamation(boolean checkMenu) {
        for(PetControl pet : pets) {
            if (pet.hasExclamation(checkMenu)) return true;
        }
        return false;
    }

    /**
     * Hides the pets without reshow before the profile logs out.
     */
    void logout() {
        hideAllPets(false);
        ProfileManager.getInstance().logout();
    }

    /**
     * Falls back to the plain main menu if opening the named one throws. The pets are then hidden
     * with retry, so they are re-checked after 4 seconds.
     */
    void openMainMenu(String menu) {
        try {
            MainActivity.startMainMenu(this, menu);
        } catch(Throwable e) {
            MainActivity.startMainMenu(this, null);
        }
        hideAllPets(true);
    }

    /**
     * "target" picks who plays: "self"; null or "all"; "one"; "recent"; "overlap"; "others";
     * anything else is read as a comma list of pet ids. "force" equal to "1" forces the scenario,
     * and "param" is split on commas.
     */
    void handleEventMap(HashMap<String, Object> params) {
        String event = (String)params.get("name");
        String scope = (String)params.get("target");
        String eparam = (String)params.get("param");
        boolean missed = "1".equals((String)params.get("force"));
        String[] args;
        PetControl src;
        if (eparam != null && eparam.length() > 0)
            args = eparam.split(",");
        else
            args = null;

        src = (PetControl)params.get("srcObj");
        if ("self".equals(scope)) {
            // A stopped source pet does not play its own scenario.
            if (src != null && !src.isPlayStopped()) {
                src.playNewScenarioByEvent(event, args, missed, null);
            }
        } else {
            if (scope == null || "all".equals(scope)) {
                playScenarioOnAllPets(event, args, src, missed);
            } else if ("one".equals(scope)) {
                playScenarioOnRandomPet(event, args, src, missed);
            } else if ("recent".equals(scope)) {
                if (src != null) {
                    ObjControl control = src.getRecentControl();
                    if (control != null)
                        control.playNewScenarioByEvent(event, args, missed, src);
                }
            } else if ("overlap".equals(scope)) {
                playScenarioOverlapPet(src, event, args, missed);
            } else if ("others".equals(scope)) {
                playScenarioOthersPet(src, event, args, missed);
            } else {
                playScenarioOnPetIds(event, scope, args, src, missed);
            }
        }
    }

    /**
     * Tries to show the pets and returns true only when a new set was built. The guards refuse, in
     * order: already visible; hidden with retry or main activity resumed; pending mode change
     * while in limited mode; no overlay permission; server value "0"; no account; failed
     * probability; no pet infos.
     */
    boolean showPetsIfAllowed(boolean forced, long now) {
        Time tmLocal;

        if (forced) wasHidden = false;

        if (petsVisible) return false;
        if (wasHidden || MainActivity.mainActivityIsResumed)
            return false;

        boolean change = false;
        if (pendingModeChange) {
            if (isLimitedMode) return false;
            pendingModeChange = false;
            change = true;
        }

        // Leftover controls from an earlier show are torn down before new ones are built. Without
        // overlay permission nothing is shown.
        if (pets.size() > 0) {
            if (SystemUtils.checkCanDrawOverlays(this)) {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                for (PetControl petControl : pets) {
                    try {
                        petControl.destroy();
                    } catch (Throwable e) {
                    }
                    try {
                        petControl.setVisibility(View.GONE);
                    } catch (Throwable e) {
                    }
                    try {
                        wm.removeView(petControl);
                    } catch (Throwable e) {
                    }
                }
                pets.clear();
            } else {
                return false;
            }
        }

        // "0" keeps the pets hidden outright, and "1" overrides the random probability. Other
        // values leave the probability as it is.
        String strRes = ServerTime.isHomePetVisible();
        if ("0".equals(strRes)) return false;

        if ("1".equals(strRes)) {
            isShowPetProbability = true;
        }

        if (!ProfileManager.getInstance().hasAccount()) {
            return false;
        }

        // When the probability says no, the photo database is synced once per hidden period, so a
        // new photo can still be found.
        if (!isShowPetProbability) {
            if (!this.photoDbSynced) {
                PhotoManager.getInstance().synchronizePhotoDB();
                this.photoDbSynced = true;
            }
            return false;
        }

        UserPetInfo[] pi = ProfileManager.getPets().getMyPetInfos();
        if (pi == null) return false;

        // petsVisible is still false here, so this call only resets photoDbSynced.
        hidePets(false, false);

        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_PET, "Show Pet");
        }

        petsVisible = true;
        if (AppUtils.IS_SCENARIO_HISTORY_ON)
            showScenarioHistory();

        StringBuffer nextPetLog = new StringBuffer();
        int n = pi.length;
        // A random start adds a different pet first each time; with one pet the start is 0.
        int start = n > 1 ? AppUtils.getRandomInt(n) : 0;

        for (int i = 0; i < n; i++) {
            UserPetInfo petInfo = pi[(start + i) % n];
            int petStatus = petInfo.getStatus();
            boolean isOuting = ProfileManager.getPets().isPetAtHome(petInfo.getObjId());
            appendPetStatus(nextPetLog, 'm', petStatus, isOuting);

            // Only pets with status 1 that isPetAtHome confirms are added.
            if (petStatus == 1 && isOuting) {
                PetControl control = addPet(petInfo.getPetId(), petInfo);
                // After a pending mode change, each pet plays the limited-to-free scenario and
                // animates in.
                if (change) {
                    control.playNewScenarioByEvent("modeChange", new String[] {
                            AppUtils.getModeString(ObjControlBase.PetMoveMode.Limited, true) + "_" +
                                    AppUtils.getModeString(ObjControlBase.PetMoveMode.Free, true) }, true, null);
                    control.setNeedAnimateShow(true);
                }
                // Only the first added pet takes a pending feed, through the local feeding path.
                if (pendingFeed) {
                    pendingFeed = false;
                    feedPet(control, true);
                }
            }
        }

        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Show Pet");
        }

        DisplayUtils.getDisplaySize(lastDisplaySize);
        // Shows at most one guide balloon, the first allowed type, on the first pet, and only on a
        // launcher with no keyguard.
        if (ProfileManager.getInstance().hasAccount() && this.pets.size() > 0 && PetService.isCurrentPackageIsLauncher && PetService.lastKeyguardOn == false) {
            for(int i=0; i< GuideBalloonManager.GuideType.values().length; i++) {
                GuideBalloonManager.GuideType type = GuideBalloonManager.GuideType.values()[i];
                if (GuideBalloonManager.getInstance().canShowGuideBalloon(this, type)) {
                    GuideBalloonManager.getInstance().showGuideBalloon(this.pets.get(0), type);
                    break;
                }
            }
        }
        if (isLimitedMode) {
            setLimitedMoveMode();
        }

        AppEnvironment.getInstance().checkReportDAU();

        // hidePets removes these observers again, so they are active only while the pets are
        // shown.
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_RECOGNIZED_TEXT, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_PARTIAL_VOICE, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_NO_MATCH_OR_TIMEOUT, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_SHOW_EXCLAMATION, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_SHOW_INTERACTIVE, this);

        tmLocal = new Time();
        tmLocal.set(now);
        if (tmLocal.hour >= 18)
            onExclamation((ExclamationData)null);

        showInteractiveBalloon(-1);

        // Each show syncs the photo database and schedules a photo check 1 second later.
        PhotoManager.getInstance().synchronizePhotoDB();
        schedulePhotoCheck();

        return true;
    }

    /**
     * Acts only when the orientation actually changes. Each pet keeps the same relative position,
     * so (360, 1280) on 720x1280 becomes (640, 720) on 1280x720. A drag in progress is stopped.
     */
    void onDisplayRotated() {
        DisplayUtils.getDisplaySize(displaySize);
        boolean nowLandscape = displaySize.x > displaySize.y;
        if (nowLandscape != landscape) {
            landscape = nowLandscape;
            int n = pets.size();
            Point pos = new Point();
            for (int i = 0; i < n; i++) {
                PetControl pet = pets.get(i);
                Point pp = pet.getObjPosition();
                float rateX = (float) pp.x / lastDisplaySize.x;
                float rateY = (float) pp.y / lastDisplaySize.y;
                pos.set((int) (rateX * displaySize.x), (int) (rateY * displaySize.y));
                pet.updateRotation(pos, lastDisplaySize, displaySize);
                if (pet.isDragging()) {
                    pet.stopDragging();
                }
            }

            lastDisplaySize.set(displaySize.x, displaySize.y);
        }
    }

    /**
     * Pets lower on the screen look larger: 0.7 at the top, rising by 0.6 over the full height,
     * capped at 1.1. y=960 on a 1920px height gives 1.0, and any y beyond two thirds of the height
     * gives 1.1.
     */
    float getScaleForY(int y) {
        float res = 0.7f + 0.6f * y / lastDisplaySize.y;
        if (res > 1.1f) res = 1.1f;
        return res;
    }

    /**
     * retry true keeps wasHidden set and re-checks after 4 seconds; retry false cancels such a
     * pending reshow. playingFromSpeech is passed on to each pet's saved setting.
     */
    void hidePets(boolean retry, boolean playingFromSpeech) {
        if (!retry && wasHidden) {
            wasHidden = false;
            if (reshowTask != null) reshowTask.cancel();
        }
        photoDbSynced = false;
        if (!petsVisible) return;
        pendingPets.clear();
        this.wasHidden = retry;
        petsVisible = false;

        if (pets != null) {
            if (AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_PET, "Hide Pet");
            }
            // Iterates backwards because removePet takes the pet out of the list.
            for (int i = pets.size() - 1; i >= 0; i--) {
                PetControl pet = pets.get(i);
                removePet(pet, true, true, playingFromSpeech);
            }
        }

        // Cancels every delayed UI command so none fires against removed pets.
        while (pendingCommands.size() > 0) {
            DelayedCommand cmd = pendingCommands.get(0);
            pendingCommands.remove(0);
            cmd.cancel();
        }

        hideScenarioHistory();
        StateManager.getInstance().removeAllTempState();

        hideVoiceBalloon();
        if (retry) {
            // Re-check the state after a short delay instead of showing again right away
            if (reshowTask != null) {
                reshowTask.cancel();
            }
            reshowTask = new DelayedCommand(4000);
            reshowTask.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    wasHidden = false;
                    reshowTask = null;
                    checkCurrentState(false);
                }
            });
            reshowTask.execute();
        }

        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_RECOGNIZED_TEXT, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_PARTIAL_VOICE, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_NO_MATCH_OR_TIMEOUT, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_SHOW_EXCLAMATION, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_SHOW_INTERACTIVE, this);
    }

    /**
     * normalHiding saves the pet's home setting first. If not hiding for reshow and this pet was
     * the guide target, the first remaining pet with no info or owned by the user takes over;
     * otherwise the target is cleared.
     */
    void removePet(PetControl pet, boolean forReshow, boolean normalHiding, boolean playingFromSpeech) {
        if (normalHiding)
            pet.saveHomePetSetting(playingFromSpeech, false);
        pet.destroy();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            wm.removeView(pet);
            pets.remove(pet);
        } catch (Throwable e) {
        }
        if (!forReshow && GuideBalloonManager.getInstance().getCurrentPetControl() == pet) {
            // 이 펫이 가이드 설명을 표시할 컨트롤이었으면, 다른 펫중에서 이 펫을 대신해서 표시할 컨트롤을 선정해야 함
            int nPets = pets.size();
            PetControl candidate;
            for(int i=0; i<nPets; i++) {
                candidate = pets.get(i);
                if (candidate.getUserPetInfo() == null || candidate.isMyPet()) {
                    GuideBalloonManager.getInstance().setCurrentPetControl(candidate);
                    return;
                }
            }
        }
        GuideBalloonManager.getInstance().setCurrentPetControl(null);
    }

    /**
     * Appends type, status and a 1/0 flag, separated from earlier entries by ", ". 'm', 1 and true
     * give "m11".
     */
    void appendPetStatus(StringBuffer sb, char type, int status, boolean fromHome) {
        if (sb.length() > 0) sb.append(", ");
        sb.append(type);
        sb.append(status);
        sb.append(fromHome ? 1 : 0);
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Startup order matters. Without overlay permission, with the exit flag, or without an
     * account, the service stops before instance is set, so isServiceRunning stays false.
     * Otherwise it loads settings, schedules the first check after 1 second, subscribes to global
     * events and announces itself by broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        homePackageName = this.getPackageName();
        if (!SystemUtils.checkCanDrawOverlays(this)) {
            if (AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "No Permission : SYSTEM_ALERT_WINDOW");
            }
            stopService(this);
            return;
        }

        speechBalloonPosition = (int)PrefsStore.getConfigLong(this, "SpeechBalloonPosition", 0);
        exitFlag = PrefsStore.getBoolValue(this, "isExit", false);
        if (exitFlag) {
            PetService.stopService(this);
            return;
        }

        if (!ProfileManager.getInstance().hasAccount()) {
            PetService.stopService(this);
            return;
        }

        petSize = DisplayUtils.PixelFromDP(150);

        instance = PetService.this;

        String value;
        // API 21 is Android 5.0
        if (Build.VERSION.SDK_INT < 21) {
            notiAlwaysOn = true;
        } else {
            value = PrefsStore.getConfigString(this, "setting.home.noti_always", "0");
            notiAlwaysOn = "1".equals(value);
        }

        DisplayUtils.getDisplaySize(lastDisplaySize);
        landscape = lastDisplaySize.x > lastDisplaySize.y;
        value = PrefsStore.getConfigString(this, "setting.sensor.use_sensor", "0");
        useSensor = "1".equals(value);

        AppEnvironment.getInstance().trackScreenView("pet_service");
        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "PetService created");
        }

        int speechNotiCnt = PrefsStore.getIntValue(this, "SpeechNotiCount", 0);
        // The speech overlay notice is shown until it has been shown 3 times.
        speechNotiEnabled = speechNotiCnt < maxSpeechNotiCount;

        scheduleStateCheck(shortCheckInterval);

        // onDestroy removes every observer registered here.
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_NEW_SMS, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_CALLING, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_MISSED_CALL, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_BATTERY_USAGE, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_BATTERY_LEVEL, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_LOGGED_IN, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_CONFIG_CHANGED, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_SCREEN_ON, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_SCREEN_OFF, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_SHAKE, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_CHECK_FOREGROUND_APPS, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_NEW_NOTI, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_PET_UI_COMMAND, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_DAILY_GIFT, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_USER_PRESENT, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_HOUR_CHANGE, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_PET_LEFT, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_SEND_PET_TO_MY_ROOM, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_ADD_PET_TO_HOME, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_HIDE_PET_MENU, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_FIRST_SPEECH_SESSION, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_LAST_SPEECH_SESSION, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_HIDE_PET, this);
        EventDispatcher.getInstance().registerObserver(85, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_HUNGRY_BALLOON_CLICKED, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_EVSTART_SPEECH, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_HUNGRY_MODE, this);

        // Seeds the keyguard state so the first check can detect an unlock. refreshPetsState(true)
        // loads the block list without re-showing.
        lastKeyguardOn = SystemUtils.isKeyguardOn(this);
        refreshPetsState(true);

        sendStartBroadcast();
    }

    @Override
    public void onDestroy() {
        // Cancels the timers, hides the pets (saving their settings), removes every observer and
        // resets the state. instance is cleared only if it still points to this service.
        cancelCheckTask();
        cancelAbsentNoti();

        ShakeSensor.getInstance().stop(this);
        hidePets(false, false);

        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_NEW_SMS, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_CALLING, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_MISSED_CALL, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_BATTERY_USAGE, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_BATTERY_LEVEL, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_LOGGED_IN, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_CONFIG_CHANGED, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_SCREEN_ON, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_SCREEN_OFF, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_SHAKE, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_CHECK_FOREGROUND_APPS, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_NEW_NOTI, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_PET_UI_COMMAND, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_DAILY_GIFT, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_USER_PRESENT, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_HOUR_CHANGE, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_PET_LEFT, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_SEND_PET_TO_MY_ROOM, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_ADD_PET_TO_HOME, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_HIDE_PET_MENU, this);
        EventDispatcher.getInstance().unregisterObserver(85, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_FIRST_SPEECH_SESSION, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_LAST_SPEECH_SESSION, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_HIDE_PET, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_HUNGRY_BALLOON_CLICKED, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_EVSTART_SPEECH, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_HUNGRY_MODE, this);

        currentPackage = null;
        isCurrentPackageIsLauncher = false;
        isHomeApp = false;

        displaySize = new Point();
        lastDisplaySize.set(DisplayUtils.getDisplayWidth(true), DisplayUtils.getDisplayHeight(true));
        screenRect = new Rect();
        petsVisible = false;
        photoDbSynced = false;
        pets = new ArrayList<PetControl>();
        wasHidden = false;
        dragStartPosition = new Point();
        screenJustOn = true;
        missedCall = false;
        missedSms = false;
        screenOnStartTime = 0;
        lastDate = null;
        eventContacts = null;
        blockedPackages = new HashMap<String, Boolean>();

        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "PetService destroyed");
        }
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Frees cached bitmaps when memory is low.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "onLowMemory!!");
        }
        BitmapCache.getInstance().clearCache();
    }

    @Override
    public void onCommandCompleted(Command cmd) {
        // Only the current state-check timer re-runs the check; any other command reaching this
        // listener is ignored.
        if (cmd == checkTask) {
            checkCurrentState(false);
        }
    }

    //*************************************************************
    // User Operation Events
    //

    @Override
    public void onObjDoubleTapped(final ObjControlBase obj, Point p) {
        // The touch time is updated first, so the no-touch event sees the tap. In limited mode
        // nothing else happens. A guide popup, when shown, delays the menu until it is dismissed.
        ProfileManager.getUserActionData().updateTouchPetTime();
        if (!isLimitedMode) {
            // 가이드 가능한지 검사해서, 설명이 가능하다면 설명창을 표시한다.
            if (GuideBalloonManager.getInstance().canShowGuide(getApplicationContext(), GuideBalloonManager.GuideType.DoubleTap)) {
                GuidePopup popup = new GuidePopup(getApplicationContext(), null, GuideBalloonManager.GuideType.DoubleTap);
                popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onTapCompleted(obj);
                    }
                });
                popup.show();
            } else {
                onTapCompleted(obj);
            }
        }
    }

    /**
     * A hungry tap consumes the flag instead of opening the main menu.
     */
    void onTapCompleted(ObjControlBase obj) {
        if (hungryTapped) {
            hungryTapped = false;
        } else {
            launchMainFromPet();
        }
    }

    void playDoubleTapScenario(ObjControlBase obj) {
        PetControl pet = (PetControl)obj;
        pet.playNewScenarioByEvent("doubleTap", true, null);
    }

    @Override
    public void onObjHungryEvent(ObjControlBase obj, String event, String arg) {
        // On a tap or double tap of a hungry pet, the charge screen opens when there are no
        // cookies; otherwise feeding is requested.
        if (event.equals("tap") || event.equals("doubleTap")) {
            hungryTapped = true;
            if (ProfileManager.getProfile().getCookieCount() == 0) {
                openFeedingCharge();
            } else {
                feedPet((PetControl) obj, false);
            }
        }
    }

    void openFeedingCharge() {
        Intent intent = new Intent(this, MammaChargeActivity.class);
        intent.putExtra("purpose", "feeding");
        intent.putExtra("fireEvent", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Outside dragging, pets are kept at least petSize above the bottom. For positions other than
     * the edge modes, the pet's center is kept at least half its image width inside 0..maxX. pos
     * is changed in place.
     */
    @Override
    public void onObjNeedLimitPosition(ObjControlBase obj, ObjControlBase.LimitMode limitMode, ObjAction.PositionMode posMode, Point pos, int maxX, int maxY) {
        if (limitMode != ObjControlBase.LimitMode.Dragging) {
            PetControl pet = (PetControl)obj;

            if (pos.y > lastDisplaySize.y - petSize) {
                pos.y = lastDisplaySize.y - petSize;
            }
            if (posMode != ObjAction.PositionMode.ScreenEdge && posMode != ObjAction.PositionMode.ScreenEdgePlus && posMode != ObjAction.PositionMode.NearEdge) {
                int wd = pet.getImageViewWidth() / 2;

                if (pos.x < wd) pos.x = wd;
                else if (pos.x > maxX - wd) pos.x = maxX - wd;
            }
        }
    }

    /**
     * Recomputes the scale for the drop height. If the pet was dropped with its center above half
     * its own height from the top, it is moved down to that line.
     */
    @Override
    public void onObjEndDragging(ObjControlBase obj, Point point) {
        PetControl petControl = (PetControl)obj;
        float factor = getScaleForY(point.y);
        petControl.setDistanceScale(factor * 0.84f);
        petControl.recalcImageViewSize();
        if (point.y < petControl.getImageViewHeight() / 2) {
            petControl.moveObjPosition(new Point(point.x, petControl.getImageViewHeight() / 2), true);
        }
    }

    /**
     * Records the start point and shows the dragging guide when it is allowed.
     */
    @Override
    public void onObjStartDragging(ObjControlBase obj, Point point) {
        if (SystemUtils.checkCanDrawOverlays(this)) {
            dragStartPosition.set(point.x, point.y);
            if (ProfileManager.getInstance().hasAccount() && GuideBalloonManager.getInstance().canShowGuide(this, GuideBalloonManager.GuideType.Dragging)) {
                new GuidePopup(this, null, GuideBalloonManager.GuideType.Dragging).show();
            }
        }
    }

    /**
     * While dragging, the scale stays at 0.84, and the pet cannot go lower than a third of petSize
     * above the bottom.
     */
    @Override
    public void onObjMoved(ObjControlBase obj, Point point) {
        PetControl petControl = (PetControl)obj;
        float factor = obj.isDragging() ? 1 :getScaleForY(point.y);
        petControl.setDistanceScale(factor * 0.84f);

        if (petControl.isDragging()) {
            if (point.y > lastDisplaySize.y - petSize / 3) {
                obj.moveObjPosition(new Point(point.x, lastDisplaySize.y - petSize / 3), true);
            }
        }
    }

    /**
     * Same guide handling as a double tap, but the result is the "doubleTap" scenario on the
     * tapped pet.
     */
    @Override
    public void onObjSingleTapped(final ObjControlBase obj, Point p) {
        ProfileManager.getUserActionData().updateTouchPetTime();
        if (!isLimitedMode) {
            // 가이드 가능한지 검사해서, 설명이 가능하다면 설명창을 표시한다.
            if (GuideBalloonManager.getInstance().canShowGuide(getApplicationContext(), GuideBalloonManager.GuideType.SingleTap)) {
                GuidePopup popup = new GuidePopup(getApplicationContext(), null, GuideBalloonManager.GuideType.SingleTap);
                popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        playDoubleTapScenario(obj);
                    }
                });
                popup.show();
            } else {
                playDoubleTapScenario(obj);
            }
        }
    }

    @Override
    public void onObjStartPetting(ObjControlBase obj, Point p) {
    }

    /**
     * Shows the petting guide when it is allowed.
     */
    @Override
    public void onObjEndPetting(ObjControlBase obj, Point p) {
        if (ProfileManager.getInstance().hasAccount() && GuideBalloonManager.getInstance().canShowGuide(this, GuideBalloonManager.GuideType.Petting)) {
            new GuidePopup(this, null, GuideBalloonManager.GuideType.Petting).show();
        }
    }

    //*************************************************************
    // Event Observer
    //

    @Override
    public void onEventDispatched(int eventType, Object params) {
        // Routes each global event. The casts assume the payload type each sender uses.
        switch (eventType) {
            case AppUtils.EVTID_NEW_SMS:
                onNewSms((Contact)params);
                break;
            case AppUtils.EVTID_CALLING:
                // A true payload suspends the pets for a call; the check then hides them or lets
                // them show again.
                suspended = (Boolean)params;
                this.checkCurrentState(false);
                break;
            case AppUtils.EVTID_MISSED_CALL:
                checkMissedCall();
                break;
            case AppUtils.EVTID_BATTERY_USAGE:
                this.notifyBatteryUsage((Integer)params);
                break;
            case AppUtils.EVTID_BATTERY_LEVEL:
                this.notifyBatteryLevel((Integer)params);
                break;
            case AppUtils.EVTID_LOGGED_IN:
                this.refreshPetsState(false);
                break;
            case AppUtils.EVTID_CONFIG_CHANGED:
                this.onDisplayRotated();
                break;
            case AppUtils.EVTID_SCREEN_ON:
                this.checkCurrentState(false);
                // A screen-on without the keyguard is also announced as user present. That
                // re-checks while ignoring the keyguard marker.
                if (!PetService.lastKeyguardOn) {
                    EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_USER_PRESENT, null);
                }
                break;
            case AppUtils.EVTID_SHAKE:
                playEventOnAllPets("shake");
                break;
            case AppUtils.EVTID_USER_PRESENT:
                this.checkCurrentState(true);
                break;
            case AppUtils.EVTID_CHECK_FOREGROUND_APPS:
            case AppUtils.EVTID_SCREEN_OFF:
                this.checkCurrentState(false);
                break;
            case AppUtils.EVTID_RECOGNIZED_TEXT:
                showVoiceBalloon((String)params, defaultBalloonDuration);
                break;
            case AppUtils.EVTID_PET_UI_COMMAND:
                this.handleUiEvent((HashMap<String, Object>) params);
                break;
            case AppUtils.EVTID_SCENARIO_HISTORY:
                addHistoryItem((PetSnapshot)params);
                break;
            case AppUtils.EVTID_HOUR_CHANGE:
                this.onHourChanged((Time) params);
                break;
            case AppUtils.EVTID_PET_LEFT:
                removeVisitingPet((PetControl) params);
                break;
            case AppUtils.EVTID_HIDE_PET_MENU:
                hidePetMenu();
                break;
            case AppUtils.EVTID_PARTIAL_VOICE:
                showBalloonFromList((ArrayList<String>)params);
                break;
            case AppUtils.EVTID_FIRST_SPEECH_SESSION:
                AppEnvironment.getInstance().trackScreenView("voice_at_home");
                if (petsVisible && speechNotiEnabled) {
                    SpeechNotiOverlay.show(true);
                }
                break;
            case AppUtils.EVTID_LAST_SPEECH_SESSION:
                if (petsVisible && speechNotiEnabled) {
                    // Each completed session counts toward the limit of 3 notices.
                    int speechNotiCnt = PrefsStore.getIntValue(this, "SpeechNotiCount", 0) + 1;
                    PrefsStore.setIntValue(this, "SpeechNotiCount", speechNotiCnt);
                    speechNotiEnabled = speechNotiCnt < maxSpeechNotiCount;
                    SpeechNotiOverlay.show(false);
                }
                break;
            case AppUtils.EVTID_NO_MATCH_OR_TIMEOUT:
                showRetryBalloon();
                break;
            case AppUtils.EVTID_SHOW_EXCLAMATION:
                onExclamation((ExclamationData)params);
                break;
            case AppUtils.EVTID_SHOW_INTERACTIVE:
                showInteractiveBalloon(params == null ? -1 : (Integer)params);
                break;
            case AppUtils.EVTID_HIDE_PET:
                onModeReset();
                break;
            case 85:
                // The payload is the result Intent handled by handlePhotoResult.
                handlePhotoResult((Intent)params);
                break;
            case AppUtils.EVTID_HUNGRY_BALLOON_CLICKED:
                // Only desktop-mode pets react. With zero cookies the charge screen opens instead
                // of feeding.
                if (((PetControl)params).isDesktopMode()) {
                    if (ProfileManager.getProfile().getCookieCount() == 0) {
                        openFeedingCharge();
                        break;
                    }
                    feedPet((PetControl)params, false);
                }
                break;
            case AppUtils.EVTID_EVSTART_SPEECH:
                // Non-desktop speech controls are ignored; others start recognition after 3
                // seconds.
                if (!((ObjSpeechControl)params).isDesktopMode()) break;
                scheduleSpeechSession((ObjSpeechControl)params);
                break;
            case AppUtils.EVTID_HUNGRY_MODE:
                photoFrequencyHigh = (Boolean)params;
                break;
            default:
                break;
        }
    }

    //*************************************************************
    // Utils
    //
    ObjControlBase.PetMoveMode getCurrentMoveMode() {
        // Limited while isLimitedMode is set, free otherwise.
        return isLimitedMode ? ObjControlBase.PetMoveMode.Limited : ObjControlBase.PetMoveMode.Free;
    }

    void stopSensorSession() {
        // Stops whatever speech session is running.
        SpeechController.getInstance().stopSession(null, false);
    }

    /**
     * Always uses the first pet. lastPhotoDate moves to the photo's taken date only if the balloon
     * was actually shown and updateLastDate is set.
     */
    void showPhotoBalloon(BGPhotoItem photo, boolean updateLastDate) {
        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_PHOTO, "showPhotoBalloon : " + photo + ", update : " + (updateLastDate ? "Y" : "N"));
        }
        if (petsVisible && this.pets.size() != 0) {
            PetControl control = pets.get(0);
            if (control.showPhotoBalloon(photo)) {
                if (updateLastDate)
                    PrefsStore.setLongValue(this, "lastPhotoDate", photo.getTakenDate());
            }
        }
    }

    void scheduleSpeechSession(final ObjSpeechControl control) {
        // Recognition starts 3000 ms after the request.
        DelayedCommand cmd = new DelayedCommand(3000);
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                startRecognizer(control);
            }
        });
        cmd.execute();
    }

    void startRecognizer(ObjSpeechControl control) {
        SpeechController.getInstance().startSession(null, control, SpeechEngine.SpeechType.Recognizer, false);
    }

    /**
     * Commands from non-desktop controls are ignored. Unless mode is "multi", a new command
     * cancels one pending command of the same kind: events by name, others by uiCmd. A "delay"
     * schedules the command, plus a random part below "delayRange", so "1000" and "500" give
     * somewhere from 1000 ms up to under 1500 ms.
     */
    void handleUiEvent(HashMap<String, Object> params) {
        ObjControl control = (ObjControl)params.get("srcObj");
        if (control != null && !control.isDesktopMode()) return;

        String cmd = (String)params.get("uiCmd");
        String mode = (String)params.get("mode");
        if (!"multi".equals(mode)) {
            if ("event".equals(cmd)) {
                String name = (String)params.get("name");
                cancelTasksByName(name);
            } else {
                for (DelayedCommand task : pendingCommands) {
                    String pendingCmd = (String)((HashMap)task.getData()).get("uiCmd");
                    if (pendingCmd != null && pendingCmd.equals(cmd)) {
                        // Breaking right after the removal stops the for-each from continuing over
                        // the changed list.
                        pendingCommands.remove(task);
                        task.cancel();
                        break;
                    }
                }
            }
        }
        String delay = (String)params.get("delay");
        if (delay == null) {
            handleUiCommand(cmd, control, params);
        } else {
            long time = Long.valueOf(delay);
            String value = (String)params.get("delayRange");
            long range = value == null ? 0 : Long.valueOf(value);
            time += range > 0 ? AppUtils.getRandomInt((int)range) : range;
            DelayedCommand task = new DelayedCommand(time);
            pendingCommands.add(task);
            task.setData(params);
            task.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    // The task removes itself from pendingCommands before it runs, so hidePets
                    // does not cancel it again.
                    pendingCommands.remove(command);
                    HashMap<String, Object> params = (HashMap<String, Object>)command.getData();
                    String cmd = (String)params.get("uiCmd");
                    handleUiCommand(cmd, (ObjControl)params.get("srcObj"), params);
                }
            });
            task.execute();
        }
    }

    /**
     * Cancels only the first pending task whose event name matches; name must be non-null.
     */
    void cancelTasksByName(String name) {
        for(DelayedCommand task : pendingCommands) {
            HashMap<String, Object> params = (HashMap<String, Object>)task.getData();
            String taskName = (String)params.get("name");      // Event name
            if (name.equals(taskName)) {
                task.cancel();
                pendingCommands.remove(task);
                break;
            }
        }

    }

    /**
     * A failure to open the settings screen is ignored.
     */
    void openUsageAccessSettings() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            AppEnvironment.getInstance().startMainActivity(intent);
        } catch (Throwable e) {
        }
    }

    /**
     * Menu names open the main activity on that section. "record" starts a recorder session on the
     * source control, "addHeart" adds a heart, "event" plays scenarios by target and "remove"
     * animates all pets out. Unknown commands are ignored.
     */
    void handleUiCommand(String cmd, ObjControl control, HashMap<String, Object> params) {
        if ("menu".equals(cmd)) {
            openMainMenu((String)null);
        } else if ("myroom".equals(cmd)) {
            openMainMenu("myroom");
        } else if ("noti".equals(cmd)) {
            openMainMenu("noti");
        } else if ("photo".equals(cmd)) {
            openMainMenu("photo");
        } else if ("setting".equals(cmd)) {
            openMainMenu("setting");
        } else if ("petpark".equals(cmd)) {
            openMainMenu("petpark");
        } else if ("friend".equals(cmd)) {
            openMainMenu("friend");
        } else if ("cookie".equals(cmd)) {
            openMainMenu("cookie");
        } else if ("record".equals(cmd)) {
            SpeechController.getInstance().startSession(null, (ObjSpeechControl)control, SpeechEngine.SpeechType.Recorder, false);
        } else if ("addHeart".equals(cmd)) {
            addHeart(control, params);
        } else if ("event".equals(cmd)) {
            handleEventMap(params);
        } else if ("remove".equals(cmd)) {
            animateHideAllPets(params);
        }
    }

    /**
     * control must be a PetControl; the "type" entry is passed on as the heart type.
     */
    void addHeart(ObjControl control, HashMap<String, Object> params) {
        PetControl petControl = (PetControl)control;
        String heartType = (String)params.get("type");
        petControl.addHeart(heartType);
    }

    /**
     * Only pets whose mode differs switch, each playing a forced "old_new" mode-change scenario
     * 500 ms after the previous one. Three switching pets start at 0, 500 and 1000 ms.
     */
    void changeMoveMode() {
        ObjControlBase.PetMoveMode moveMode = getCurrentMoveMode();
        int nPets = pets.size();
        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_PET, "Try to change move mode : " + nPets);
        }
        long delay = 0;
        for(int i=0; i<nPets; i++) {
            final PetControl control = pets.get(i);
            ObjControlBase.PetMoveMode cMode = control.getPetMoveMode();
            if (cMode != moveMode) {
                control.setPetMoveMode(moveMode, false);
                control.playNewScenarioByEvent("modeChange", new String[]{
                                AppUtils.getModeString(cMode, true) + "_" +
                                        AppUtils.getModeString(moveMode, true)},
                        true, delay, null);
                delay += 500;
            }
        }
    }

    /**
     * Unlike changeMoveMode, every pet is switched and plays the free-to-limited scenario,
     * staggered by 500 ms.
     */
    void setLimitedMoveMode() {
        int nPets = pets.size();
        long delay = 0;
        for(int i=0; i<nPets; i++) {
            final PetControl control = pets.get(i);
            control.getPetMoveMode();
            control.setPetMoveMode(ObjControlBase.PetMoveMode.Limited, false);
            control.playNewScenarioByEvent("modeChange", new String[]{
                            AppUtils.getModeString(ObjControlBase.PetMoveMode.Free, true) + "_" +
                                    AppUtils.getModeString(ObjControlBase.PetMoveMode.Limited, true)},
                    true, delay, null);
            delay += 500;
        }
    }
}
