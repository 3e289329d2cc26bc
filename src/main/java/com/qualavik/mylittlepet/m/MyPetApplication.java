/*
 * Sets up the app's process-wide state when Android creates the application object, and reacts
 * when a login event arrives. onCreate first sets up utilities, preferences, logging and server
 * time in every process. Heavier managers, broadcast receivers, the seed block list and the login
 * observer are set up only in the main process. initServicesIfLoggedIn starts the pet service and
 * the per-account managers only while ProfileManager reports an account. It runs once at startup
 * and again on each dispatched login event, so those managers see their init calls repeated after
 * a login.
 */
package com.qualavik.mylittlepet.m;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import app.command.EventDispatcher;

import app.util.AppLogger;
import app.util.DisplayUtils;
import app.util.PrefsStore;
import app.util.SystemUtils;

import com.qualavik.mylittlepet.audio.VoiceRecorder;
import com.qualavik.mylittlepet.core.AlarmScheduler;
import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.BalloonManager;
import com.qualavik.mylittlepet.core.BitmapCache;
import com.qualavik.mylittlepet.core.ExclamationManager;
import com.qualavik.mylittlepet.core.HeartManager;
import com.qualavik.mylittlepet.core.NewsCountManager;
import com.qualavik.mylittlepet.core.NewsManager;
import com.qualavik.mylittlepet.core.NotiPopupManager;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.RawDataManager;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.core.SoundManager;
import com.qualavik.mylittlepet.core.SpeechController;
import com.qualavik.mylittlepet.core.StateManager;
import com.qualavik.mylittlepet.facedeco.LauncherRegistry;
import com.qualavik.mylittlepet.notification.PushNotifier;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.PetBalloon;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.photo.PhotoManager;
import com.qualavik.mylittlepet.ui.receivers.BatteryReceiver;
import com.qualavik.mylittlepet.ui.receivers.CommandReceiver;
import com.qualavik.mylittlepet.ui.receivers.EventTriggerReceiver;
import com.qualavik.mylittlepet.ui.receivers.HelloPetAlarmReceiver;
import com.qualavik.mylittlepet.ui.receivers.ScreenOffReceiver;
import com.qualavik.mylittlepet.ui.receivers.ScreenOnReceiver;
import com.qualavik.mylittlepet.ui.receivers.StartupTaskReceiver;
import com.qualavik.mylittlepet.ui.receivers.TimeChangeReceiver;
import com.qualavik.mylittlepet.ui.receivers.UserPresentReceiver;
import com.facebook.drawee.backends.pipeline.Fresco;

import device.DeviceIds;

/**
 * Runs as the application class and registers itself with EventDispatcher as an observer of the
 * login event, which is the only event it subscribes to.
 */
public class MyPetApplication extends MultiDexApplication implements EventDispatcher.EventObserver {
	@Override
	public void onCreate() {
		super.onCreate();

		// The pause applies only when the build tag literal contains "qa_test". For "release_1016"
		// the check is false, so startup is not delayed.
		if ("release_1016".contains("qa_test")) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// AppUtils and DisplayUtils are set up before PrefsStore and logging, ahead of any later
		// step that reads from them.
		AppUtils.init(this);
		DisplayUtils.init(this);

		// Preferences must be ready here, because the logger flag, the touch-region flag and later
		// settings are all read from them.
		PrefsStore.initPref(this);

		// The stored "Logger_OnOff" value wins when present. Otherwise the default is true only if
		// the build tag contains "test", "debug" or "qa"; "release_1016" contains none of them, so
		// the default is false.
		boolean enableLogToFile = PrefsStore.getConfigBool(this, "Logger_OnOff",
				"release_1016".contains("test") ||
				"release_1016".contains("debug") ||
				"release_1016".contains("qa"));

		ObjControlBase.SHOW_TOUCH_REGION = PrefsStore.getConfigBool(this, "ShowTouchRegion", false);

		// AppLogger.canLog, checked before each lifecycle log line below, is read only after this
		// init call.
		AppLogger.init(this, enableLogToFile);

		ServerTime.init(this);

		PetBalloon.initBalloonLang(this);

		int pid = android.os.Process.myPid();
		String processName = SystemUtils.getProcessNameByPID(this, pid);

		// Android names a secondary process "package:suffix", so a colon in the name marks a sub
		// process. A null name, when the lookup fails, counts as the main process.
		boolean isSubProcess = (processName != null && processName.contains(":"));

		if (AppLogger.canLog) {
			String msg = "MyPet Application Started!! : " + pid + ", OS VersionCode : " + Build.VERSION.SDK_INT + ", ProcessName : " + processName;
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, msg);
		}

        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Current Time : " + System.currentTimeMillis());
        }

        if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE,"Memroy : " + AppEnvironment.getInstance().getTotalRAM());
		}

        // AppEnvironment and PhotoManager are set up in every process, before the main-process
        // check.
        AppEnvironment.getInstance().init(this);

		PhotoManager.getInstance().init(this);

		// 메인 프로세스에서만 초기화함
		if (!isSubProcess) {
			DeviceIds.sync(this);

			AppUtils.IS_SCENARIO_HISTORY_ON = PrefsStore.getConfigBool(this, "scenarioHistory", false);
			// Fresco must be initialized before any image view that loads through it is used.
			Fresco.initialize(this);

			ProfileManager.getInstance().init(this);

			RawDataManager.getInstance().init(this);
			BitmapCache.getInstance().init();
			StateManager.getInstance().init(this);

			PushNotifier.registerPushNotiService(this);

			SpeechController.getInstance().init(this);

			VoiceRecorder.getInstance().init(this);

			LauncherRegistry launcherRegistry = new LauncherRegistry();
			launcherRegistry.execute();

			// Receivers, the block list and the temp folder cleanup (run once with each flag
			// value) come before the account check, so they happen even with no account.
			registerReceivers();
			initBlockedApps();
			AppUtils.clearTempFolder(true);
			AppUtils.clearTempFolder(false);

			// The observer is registered after the first check, so an account already present at
			// startup is set up here, and a later login triggers the same routine through
			// onEventDispatched.
			initServicesIfLoggedIn();

			EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_LOGGED_IN, this);

			// The stored long is cast to int, and the current static value is the fallback when
			// nothing is stored.
			AppUtils.SPEECH_VOLUME_TYPE = (int)PrefsStore.getConfigLong(this, "SpeechVolumeType", AppUtils.SPEECH_VOLUME_TYPE);
		}

		// These run in every process, including sub processes, after the main-process setup.
		PhotoManager.getInstance().synchronizePhotoDB();
		PushNotifier.scheduleAppNoti(this, false);

		// Each name here is passed to SoundManager in one array, and the same set is loaded in
		// every process.
		String[] soundsToLoad = { "cat", "dog", "heart_show", "heart_vanish", "pet_drop", "pet_petting", "pet_pick", "pet_tap", "songsong", "ui_cancel", "ui_ok", "use_cookie" };
		SoundManager.getInstance().init(soundsToLoad);
	}

	/**
	 * Does nothing without an account. Otherwise it starts PetService, sets an app-recovery alarm
	 * with a zero argument, checks the daily report, then calls init on the heart, popup,
	 * exclamation, balloon and news managers in that order.
	 */
	void initServicesIfLoggedIn() {
		if (ProfileManager.getInstance().hasAccount()) {
			PetService.startService(this, null);

			AlarmScheduler.getInstance().reserveAppRecovery(this, 0L);
			HelloPetAlarmReceiver.checkDailyReport(this);

			HeartManager heartManager = HeartManager.getInstance();
			heartManager.init();

			NotiPopupManager.getInstance().init();
			ExclamationManager.getInstance().init(this);
			BalloonManager.getInstance().init(this);

			NewsCountManager.getInstance().init(this);
			NewsManager.getInstance().init(this);
		}
	}

	/**
	 * Only the login event is registered, so any call here re-runs the account check, which now
	 * finds the new account and starts the services.
	 */
	@Override
	public void onEventDispatched(int event, Object param) {
		initServicesIfLoggedIn();
	}

	/**
	 * Android does not call onTerminate on real devices, so this log line is not a reliable sign
	 * that the process ended.
	 */
	@Override
	public void onTerminate() {
		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "MyPet Application Terminated!");
		}
		super.onTerminate();
	}

	/**
	 * Each field holds the receiver instance registered in registerReceivers.
	 */
	ScreenOnReceiver screenOnReceiver;
	ScreenOffReceiver screenOffReceiver;
	BatteryReceiver batteryReceiver;
	CommandReceiver commandReceiver;
	EventTriggerReceiver configurationReceiver;
	UserPresentReceiver userPresentReceiver;
	StartupTaskReceiver packageAddedReceiver;

	TimeChangeReceiver timeChangedReceiver;

	/**
	 * Registers each receiver at runtime on the application context, so it stays active for the
	 * life of the process and only in the main process.
	 */
	void registerReceivers() {
		IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenOffReceiver = new ScreenOffReceiver();
		registerReceiver(screenOffReceiver, screenOffFilter);

		IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenOnReceiver = new ScreenOnReceiver();
		registerReceiver(screenOnReceiver, screenOnFilter);

		// Because a permission is passed, only senders holding that permission can deliver this
		// custom action. The null scheduler delivers onReceive on the main thread.
		IntentFilter commandReceiverFilter = new IntentFilter("com.qualavik.mylittlepet.EXT_COMMAND");
		commandReceiver = new CommandReceiver();
		registerReceiver(commandReceiver, commandReceiverFilter, "com.qualavik.mylittlepet.permission.EXT_COMMAND", null);

		// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the last battery state as soon as
		// it is registered.
		IntentFilter batteryReceiverFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		batteryReceiver = new BatteryReceiver();
		registerReceiver(batteryReceiver, batteryReceiverFilter);

		IntentFilter configChangeFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
		configurationReceiver = new EventTriggerReceiver();
		registerReceiver(configurationReceiver, configChangeFilter);

		IntentFilter userPresentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		userPresentReceiver = new UserPresentReceiver();
		registerReceiver(userPresentReceiver, userPresentFilter);

		IntentFilter packageAddedFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI, and without this data scheme the filter would
		// match none of them.
		packageAddedFilter.addDataScheme("package");
		packageAddedReceiver = new StartupTaskReceiver();
		registerReceiver(packageAddedReceiver, packageAddedFilter);

		IntentFilter timeSetFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		timeChangedReceiver = new TimeChangeReceiver();
		registerReceiver(timeChangedReceiver, timeSetFilter);

		IntentFilter timezoneFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
		// The same TimeChangeReceiver instance is registered a second time with a separate filter,
		// so it handles both time and time-zone changes.
		registerReceiver(timeChangedReceiver, timezoneFilter);
	}

	/**
	 * Writes a default list of package names under "setting.home.block_apps" only while the
	 * loadFromBundle flag is false.
	 */
	void initBlockedApps() {
		boolean loadedFromBundle = PrefsStore.getConfigBool(this, "setting.home.block_apps.loadFromBundle", false);

		if (!loadedFromBundle) {	// 최초 시작에서만 처리함
			// On first start this overwrites any value stored under the key, as one
			// comma-separated string of package names.
			PrefsStore.setConfigString(this,
					"setting.home.block_apps",
                    "com.ibk.onebankA,kvp.jjy.MispAndroid320,nh.smart,com.shcard.smartpay,com.kbstar.kbbank,com.shinhan.sbanking,com.wr.alrim,com.wooribank.pib.smart,com.hyundaicard.appcard,com.shinhancard.smartshinhan,com.ubikey,com.lumensoft.touchenappfree,com.hanaskcard.paycla,com.wooribank.pot.smart,com.kbcard.cxh.appcard,com.lcacApp,nh.smart.signone,com.shinhan.smartcaremgr,com.lotte.lottesmartpay,com.ibk.neobanking,com.kftc.bankpay.android,com.hanabank.ebk.channel.android.hananbank,kr.co.samsungcard.mpocket,com.shinhancard.smartshinhan.mini,com.kbcard.kbkookmincard,kr.or.kftc.mobilewallet,net.ib.android.smcard,nh.smart.mobilecard,com.shinhan.speedup,kr.co.uplus.ecredit,com.wooricard.smartapp,nh.smart.card,com.samsungcard.certi,com.inicis.kpay,com.IBK.SmartPush.app,com.kt.ollehusimmanager,com.keb.android.mbank,com.epost.psf.sdsi,com.idongbusmart,com.smartlotte,com.smg.spbs,com.shinhancard.wallet,com.bccard.mobilecard,com.hanaskcard.rocomo.potal,kr.or.giro.android,kr.co.dgb.dgbp,com.hanaskcard.app.touchstamp,kr.co.bsbank.sbp.smart,hyundai.hi.smart.android.activity,com.wooribank.smart.mwib,com.linkzen.app,nh.smart.opensign,kr.go.wetax.android,com.hanaskcard.mobilecard.module,com.wooriwm.mugsmart,com.bccard.bcsmartapp,com.sc.danb.scbankapp,com.samsungpop.android.mpop.main,com.citibank.cardapp,com.samsungfire.insurance,com.crosscert.android,com.cs.android.SlifeCustomer,com.wooribank.ansimi,com.dreamsecurity.skt.usim,com.miraeasset.MStockPlus,com.initech.moasign.client,com.knb.psb,com.yelopay.mobile.google.app,kr.co.deotis.axa,com.thek.onedaycar,com.dunamu.trading,com.bestez.dwsmart.neo.trade,com.ibk.tm,com.shinhan.smartfund,com.kftc.citismb,com.nonghyupcard,com.lig.lignfc,com.ssg.serviceapp.android.egiftcertificate,com.mobilestudio.mycreditmanager,com.hanwha.hima,com.kiwoom.m,com.shinhaninvest.mts,com.keb.android.mcard,com.hanaskcard.mobilecard.app,net.ib.asp.android.kamco.mb,viva.republica.toss,com.lguopg.paynow,com.dreamsecurity.smartsafecert,com.ibk.scbs,com.kftc.dgbsmb,com.cu.sb,com.hyundaiCard.HyundaiCardMPoint,com.kbstar.minibank,com.woorifis.stax,com.keb.android.KEBSmartFXRate,kr.co.youfirst.portal,com.project.loan,com.project.limit_loan,mysmartw.android,iutf.micb.android,kr.go.hometax.taxsavecons,com.kr.meritzfire,kr.com.hanguk,com.miraeasset.pushagent,com.kjbank.smart.pbanking,com.minwise.safepayment,com.kwic.insclaim,com.hanawm.hanaphone,com.daishin,com.sktelecom.tsmartpay,com.wooriwm.txsmart,com.AFSSHLife,com.nhlife.customer.mobile,com.ilk.visa3d,com.raonsecure.mobiletoken,nh.smart.nhibzbanking,com.kica.android.app,com.kbstar.kbbiz,com.skp.android.paypin,com.kftc.kjbsmb,com.korealife.app.customer,com.cabsoft.oksavingbank,com.pilot,com.ibk.neobanking.silver,educar.hybrid.android,com.xenixstudio.kepco,com.inglife.mcustomer,com.koreacb.allcredit,com.kbsec.mts.iplustarngm,kr.or.crefia.cardpoint,com.daishin.creon,com.hyundai.capital,com.shinhaninvest.mts.slite,com.lguplus.mobiletoken,com.kftc.shsmb,com.bccard.mcardapp,com.lguplus.smartotp,com.wr.pib.quick,nh.smart.speed,com.dreamsecurity.pcro,com.zester.KYOBOC,com.xenixstudio.kepcomini,com.shinhan.asset,kr.co.heungkuklife.mplaza,com.lguplus.usimsvcm,com.hanabank.ebk.channel.mini,kr.co.metlife.mulan.android,com.nps.sample,com.raonsecure.ktmobiletoken,com.kftc.jbsmb,com.welcomeloan.mobile,com.tmoney.mvno,com.dongbulife.m,kr.or.mobilefinancialinfo.android,com.miraeasset.mobileweb,com.hsb.loan,kr.go.hf.hfappandroid,com.safeon.approval,com.dongbusec.xts,com.kbcard.cxh.shop.app,common.tyli.we.mobile,com.fok.fundsupermarket,kr.co.koreastock.mts.android,com.ATsolution.KWTStock,kr.or.crefia.cardsales,com.allianz.cssp.app,kr.or.kbiz.mobile,com.shinhan.sbizbank,com.mMiraeAssetLife,kr.co.kdblife.mics,com.shinhan.sbankmini,kr.com.xingqs,com.hanabank.ewallet,com.hmc.mobile,com.kb.pfms,kr.co.linkzen.kiwoomfx,ib.hk.milebox,ibk.android.ibkmv,com.eugenefn.mobile,com.goodi.scatchplus,kr.co.koreastock.homepage.android,ib.hd.milebox,com.kbsavings.android,com.daishin.push,com.truefriend.eFriendFinger,com.woori.smartgoods,com.wr.biz.sb,ni.mh.android.launcher,com.yessign.cert.android,com.wooribank.smlg_android,com.samsungpop.android.mpop.forgnstk,com.workspace.SecurityCard,nh.smart.pension,kr.co.bsbank.sbe.smart,kr.co.tsis.chinaebank,com.gusoft.loan911s,com.directcare,com.samsungpop.android.mpop.assetmng,com.ATsolution.EXTStock,kr.co.kbliSmart,com.hanabank.ebk.channel.android.cpb,com.eg.android.AlipayGphone,com.ibk.mobile,com.bestez.dwsmart.smartneoglobal,com.softronic.crpQ,com.epost.psf.sz,kr.co.ajucapital.mobile.cus,com.minwise.securesms,kr.co.linkzen.kiwoomherosd,com.fsb,com.kftc.jejusmb,com.ATsolution.HStock,kr.co.wowtv.StockWinShinhan,kr.koscom.dmcmobile.mz,kr.go.hometax.taxsavebusn,com.kbstar.smartotp");

			// The flag is set after the list is written. If the process dies between the two
			// writes, the next start writes the list again instead of skipping it.
			PrefsStore.setConfigBool(this, "setting.home.block_apps.loadFromBundle", true);
		}
	}
}
