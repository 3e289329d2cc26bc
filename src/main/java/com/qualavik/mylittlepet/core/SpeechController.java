/*
 * Runs voice-input sessions for a pet through one shared controller: it starts a speech engine
 * (recognizer or recorder), restarts it after failures, and turns recognized text into actions.
 * startSession checks that recognition is available and that the microphone is allowed.
 * scheduleRestart then waits through DelayedCommand chains before restartListening builds a fresh
 * engine with this object as its listener. Engine callbacks return here, and results are tried as
 * app launch, search, message and call commands before being handed to the pet as a "speech"
 * scenario. recordingPet doubles as the session-active flag: delayed callbacks do nothing once
 * stopSession clears it.
 */
package com.qualavik.mylittlepet.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import com.qualavik.mylittlepet.audio.GoogleSpeechRecognizer;
import com.qualavik.mylittlepet.audio.SpeechEngine;
import com.qualavik.mylittlepet.audio.SpeechListener;
import com.qualavik.mylittlepet.audio.SpeechListener.SpeechError;
import com.qualavik.mylittlepet.audio.SpeechRecorder;
import com.qualavik.mylittlepet.facedeco.ContactLookupCommand;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.pet.ObjSpeechControl;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.etc.PermissionRequestActivity;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import app.command.EventDispatcher.EventObserver;
import app.util.AppLogger;
import app.util.DialogHelper;
import app.util.PrefsStore;
import app.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Holds at most one session at a time; the instance fields are per-session state reset by
 * startSession or changePet, while googleDialogShown is static.
 */
public class SpeechController implements EventObserver, SpeechListener {
	static SpeechController instance = null;
	/**
	 * Creates the shared controller lazily on first call; init must still run to load the retry
	 * delay from stored config.
	 */
	public static SpeechController getInstance() {
		if (instance == null)
			instance = new SpeechController();
		return instance;
	}


    /**
     * Speech Engine type
     * @see #startSession(BaseActivity, ObjSpeechControl, SpeechEngine.SpeechType, boolean)
     */
    SpeechEngine.SpeechType speechType;

    /**
     * Pet who started speech recording.
     */
    ObjSpeechControl recordingPet;

    /**
     * Speech Recognizer object
     */
    SpeechEngine speechEngine;

    /**
     * Failures remaining before the session ends; reset to maxFailures on start, on pet change and
     * after each successful result, lowered in onFailed and checked in restartListening.
     */
    int failuresLeft;
    /**final max of {@link #failuresLeft}.  */
    final int maxFailures = 5;
    final int volumeRestoreDelay = 1000;
    /**Internal Default Delay for Restarting recording*/
    final long defaultRetryDelay = 1000;
    /**
     * Wait in milliseconds before restarting after a failure; init replaces it with the stored
     * config, and a value of zero or less makes scheduleRestart restart without waiting.
     */
    long errorRetryDelay = defaultRetryDelay;
    /**
     * Texts recognized last time
     */
    String[] lastRecognizedTexts;

    /**
     * Pending flag for End event of Pet
     */
    boolean pendingEndEvent;

    /**
     * Pending flag for the record permission request
     */
    boolean permissionPending;

    /**
     * Static so at most one install prompt is up at a time; either dialog button clears it again.
     */
    static boolean googleDialogShown = false;


	public void init(Context context) {
        // Falls back to the 1000 ms default when no "SpeechErrorRetryDelay" value is stored.
        errorRetryDelay = PrefsStore.getConfigLong(context, "SpeechErrorRetryDelay", defaultRetryDelay);
        if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "SpeechErrorRetryDelay : " + errorRetryDelay);
	}

    /**
     * Stops and drops the current engine so an old engine is not kept alongside a new one; does
     * nothing when no engine exists.
     */
    void stopEngine() {
        if (speechEngine != null) {
            speechEngine.stop();
            speechEngine = null;
        }
    }
    /**
     * Starts voice dial(전화) operation for the contact named as the given name.<br>
     * If the contact has no phone number, Pet plays "noTarget" animation.
     * @param contactName the name of contact to dial.
     */
    void startCallForContact(String contactName) {
        // The spoken name is recorded before the lookup starts, so it is set even when the lookup
        // finds no number.
        ObjSpeechControl.currentContactName = contactName;
        final ContactLookupCommand lookup = new ContactLookupCommand(contactName);
        // On completion, an empty phone number makes the pet play "noTarget" and leaves the
        // session open; otherwise dialNumber opens the dialer and ends the session.
        lookup.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command result) {
                ContactLookupCommand lookup = (ContactLookupCommand) result;
                String number = lookup.getContact().phoneNumber;
                if (StringUtil.isEmpty(number)) {
                    // The lookup is asynchronous, so stopSession may have cleared recordingPet
                    // before this runs.
                    if(recordingPet!=null) {
                        recordingPet.playNewScenarioByEvent("noTarget", true);
                    }
                } else {
                    dialNumber(number);
                }
            }
        });
        lookup.execute();
    }

    /**
     * Starts voice messaging(문자) operation for the contact named as the given name.
     * @param contactName the name of contact.
     * @param message the text of message.
     */
    void sendMessageToContact(String contactName, String message) {
        ObjSpeechControl.currentContactName = contactName;
        final ContactLookupCommand lookup = new ContactLookupCommand(contactName);
        // The message travels as the command's data so the completion callback can read it back;
        // it is null when only a receiver was spoken.
        lookup.setData(message);
        lookup.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command result) {
                ContactLookupCommand lookup = (ContactLookupCommand)result;
                String number = lookup.getContact().phoneNumber;
                // Unlike the call path there is no empty-number check, so the messaging app may
                // open with no address.
                openSmsApp(number, (String)result.getData());
            }
        });
        lookup.execute();
    }

    /**
     * Replaces the engine with a new one for the current speechType, or ends the session when
     * failures are used up (error UI if isError). quiet suppresses the start UI, the first volume
     * restore and the start event.
     */
    void restartListening(boolean quiet, boolean isError) {
        stopEngine();
        if(failuresLeft<=0) {
            stopSession(null, isError);
            return;
        }
        if(!quiet) {
            // RecordStart UI 표시
            recordingPet.showSpeechStartUI();
        }

        switch (speechType) {
            case Recognizer:
                speechEngine = new GoogleSpeechRecognizer();
                break;
            case Recorder:
                speechEngine = new SpeechRecorder();
                break;
        }

        // For volume types above 1 the recognizer mutes on every restart; a shown restart restores
        // first, while quiet retries after failures only mute again.
        if(speechType== SpeechEngine.SpeechType.Recognizer && AppUtils.SPEECH_VOLUME_TYPE>1) {
            if(!quiet)
                SoundManager.getInstance().restoreVolume(0);
            SoundManager.getInstance().muteVolume(0);
        }
        // STT 작업 시작
        speechEngine.setListener(this);
        speechEngine.start(AppEnvironment.getInstance().getContext());
        // Only shown starts set pendingEndEvent; flushPendingEndEvent later pairs event 32 with
        // event 33 when a recording succeeds or the pet changes.
        if(!quiet) {
            pendingEndEvent = true;
            EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_SPEECH_START, true);
        }
    }


    /**
     * Schedules restarting of the speech engine.
     * @param quiet  true if the start UI is not shown.
     * @param immediately true to restart after a short delay instead of the error retry delay.
     * @param isError true if a session stopped for too many failures shows the error UI.
     */
    void scheduleRestart(final boolean quiet, boolean immediately, final boolean isError) {
        // The delayed path waits errorRetryDelay and then another 200 ms, e.g. 1000 + 200 = 1200
        // ms with the default; the immediate path waits only 200 ms.
        if(!immediately) {
            if(errorRetryDelay>0) {
                DelayedCommand cmd = new DelayedCommand(errorRetryDelay);
                // quiet and isError ride on the command's data and tag (1 or 0) because the
                // completion callbacks read them back from the finished command.
                cmd.setData(quiet); // quiet
                cmd.setTag(isError?1:0); // isError
                cmd.setOnCommandResult(new Command.CommandListener() {
                    @Override
                    public void onCommandCompleted(Command result) {
                        // A null recordingPet means stopSession ran during the wait, so the
                        // pending restart is dropped.
                        if(recordingPet==null)  // cancelled
                            return;
                        // invoke SpeechRecognizer by delay
                        DelayedCommand c = new DelayedCommand(200L);
                        c.setData(result.getData());
                        c.setTag(result.getTag());
                        c.setOnCommandResult(new Command.CommandListener() {
                            @Override
                            public void onCommandCompleted(Command result) {
                                if (recordingPet == null) // cancelled
                                    return;
                                // The tag is compared with 1 to turn the stored int back into the
                                // isError flag.
                                restartListening((Boolean) result.getData(), result.getTag() == 1);
                            }
                        });
                        c.execute();
                    }
                });
                cmd.execute();
            } else {
                // A delay of zero or less skips both timers and restarts synchronously.
                restartListening(quiet, isError);
            }

        } else {
            // invoke SpeechRecognizer by delay
            DelayedCommand cmd = new DelayedCommand(200L);
            cmd.setData(quiet);
            cmd.setTag(isError ? 1 : 0);
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command result) {
                    if (recordingPet == null) // cancelled
                        return;
                    restartListening((Boolean) result.getData(), result.getTag() == 1);
                }
            });
            cmd.execute();
        }
	}

    // checking Microphone Permission(Android M or higher)
    boolean checkRecordPermission(BaseActivity activity) {
        // Before Android M, runtime permission checks do not exist, so recording is allowed at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
			Context ctx = activity!=null?activity:AppEnvironment.getInstance().getContext();
			int permissionCheck = ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
			if(permissionCheck== PackageManager.PERMISSION_GRANTED) {
				return true;
			}

			// With no activity, the request runs in a separate PermissionRequestActivity in a new
			// task, and its answer comes back as event 78 to onEventDispatched. Unregistering
			// first keeps repeated calls from registering this observer twice.
			if (activity == null) {
				EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_REQ_VOC_PERMISSION_RESULT, this);
				EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_REQ_VOC_PERMISSION_RESULT, this);
				Intent intent = new Intent(ctx, PermissionRequestActivity.class);
				intent.putExtra("permission", Manifest.permission.RECORD_AUDIO);
				intent.putExtra("message", AppUtils.getResString(R.string.etc_permission_audio));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				ctx.startActivity(intent);
			}
			else {
				// With an activity, the answer arrives through onRequestPermissionsResult, which
				// acts only while permissionPending is set.
				permissionPending = true;
				activity.requestPermission(Manifest.permission.RECORD_AUDIO, R.string.etc_permission_audio, 25);
			}
			// recordingPet and speechType stay set on this path, so retryAfterPermission can
			// resume the same session.
			return false;
        }
    }

    /**
     * handle "Send Message" Operation(문자 보내기) with recognized texts.
     * @param texts last recognized texts.
     * @return true if processed.
     */
    boolean handleMessageCommand(String[] texts) {
        // The first keyword found in a text wins, and only the part of the text before it is
        // parsed for a receiver and a message.
        String[] keywords = {"문자", "문짜","에스엠에스"};
        int keywordIndex = -1;
        // Texts are tried in order and the first one holding a keyword is handled; true is
        // returned even when the messaging app opens with no receiver or body.
        for(String s:texts) {
            for(String k: keywords) {
                keywordIndex = s.indexOf(k);
                if(keywordIndex != -1) {
                    break;
                }
            }
            if(keywordIndex != -1) {
                s = s.substring(0, keywordIndex);
                // Receiver markers are tried in turn; receiverIdx marks where the contact name
                // ends.
                int receiverIdx = s.indexOf("에게");
                if(receiverIdx==-1)
                    receiverIdx = s.indexOf("애개");
                if(receiverIdx==-1)
                    receiverIdx = s.indexOf("한테");
                int msgIdx = s.indexOf("내용으로");
                if(msgIdx==-1)
                    msgIdx = s.indexOf("라고");
                // For the bare marker only its first occurrence is checked: with the keyword at
                // index 10 it counts only at index 9 or 8, that is, right before the keyword or
                // one character earlier.
                if(msgIdx==-1) {
                    msgIdx =s.indexOf("고");
                    // "고" counts only right before the keyword (or one character earlier)
                    if(msgIdx!=-1 && msgIdx!=keywordIndex-1) {
                        if(msgIdx!=keywordIndex-2)
                            msgIdx = -1;
                    }
                }
                // The cut string starts at index 0 of the original, so keywordIndex and the marker
                // indices share one coordinate system.
                if(receiverIdx==-1 && msgIdx==-1) {
                    // Only "문자/문짜" keyword
                    openSmsApp(null, null);
                } else if(receiverIdx==-1) {
                    // message only
                    openSmsApp(null, s.substring(0, msgIdx).trim());
                } else if(msgIdx==-1) {
                    // receiver only
                    sendMessageToContact(s.substring(0, receiverIdx).trim(), null);
                } else {
                    String name, msg;
                    
                    // The order of the two markers decides the split: receiver first gives the
                    // name before it and the message between them; message first gives the message
                    // before it and the name between them.
                    if (receiverIdx < msgIdx) {
                        name = s.substring(0, receiverIdx).trim();
                        // The +2 steps past the two-character receiver marker.
                        msg = s.substring(receiverIdx + 2, msgIdx).trim();
                    } else {
                        int msgLen = s.startsWith("내용으로", msgIdx) ? 4 : (s.startsWith("라고", msgIdx) ? 2 : 1);
                        name = s.substring(msgIdx + msgLen, receiverIdx).trim();
                        msg = s.substring(0, msgIdx).trim();
                    }
                    sendMessageToContact(name, msg);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A null number opens an empty dialer; Uri.fromParts encodes the number as a tel URI.
     */
    void dialNumber(String number) {
        Intent intent;
        if (number == null) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        } else {
            intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The session stops only after the dialer opens; if startActivity throws, listening
        // continues.
        try {
            AppEnvironment.getInstance().getContext().startActivity(intent);
        }
        catch (Throwable e)
        {
            return;
        }
        stopSession(null, false);
    }

    /**
     * Opens the messaging app with optional address and body extras, then dispatches event 38; it
     * does not stop the session itself.
     */
    void openSmsApp(String number, String msg) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(number!=null)
            intent.putExtra("address", number);
        if(msg!=null)
            intent.putExtra("sms_body", msg);
        AppEnvironment.getInstance().getContext().startActivity(intent);

        EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_CLOSE_PET_MENU, null);
    }

    /**
     * handle "Call to others" operation(전화) with the recognized phrase.
     * @return always false.
     */
    boolean handleCallCommand() {
        // Reads the field instead of a parameter, so lastRecognizedTexts must be set before this
        // is called.
        for(String s:lastRecognizedTexts) {
            int callIdx = s.indexOf("전화");
            if(callIdx==-1)
                callIdx = s.indexOf("통화");
            if(callIdx==-1)
                continue;

            s = s.substring(0, callIdx);
            int receiverIdx = s.indexOf("에게");
            if(receiverIdx==-1)
                receiverIdx = s.indexOf("애개");
            if(receiverIdx==-1)
                receiverIdx = s.indexOf("한테");
            // With no receiver marker but a keyword after some text, everything before the keyword
            // is the name; e.g. callIdx 3 gives receiverIdx 3 and name s.substring(0, 3) trimmed.
            if(receiverIdx==-1 && callIdx>0) // "XXX 전화" == "XXX에게 전화"
                receiverIdx = callIdx;

            if(receiverIdx==-1) {
                // "전화", "통화"만
                dialNumber(null);
            } else {
                String nameStr = s.substring(0, receiverIdx).trim();
                if(StringUtil.isEmpty(nameStr)) {
                    dialNumber(null);
                } else {
                    startCallForContact(nameStr);
                }
            }
            // Only the first text holding a call keyword is acted on.
            break;
        }
        return false;
    }

    /**
     * handle "Launch App" operation(앱 실행) with the recognized phrase.
     * @return true if an app was launched.
     */
    boolean handleLaunchAppCommand(String[] texts) {
        for(String s:texts) {
            int execIdx = s.indexOf("실행");
            if(execIdx==-1)
                continue;

            // The text before the launch keyword is reduced with StringUtil.extractLocalString and
            // lower-cased for the app-name lookup; a miss or a failed launch moves on to the next
            // text.
            String appName = StringUtil.extractLocalString(s.substring(0, execIdx)).toLowerCase();
            String pkgName = AppEnvironment.getInstance().getPackageNameForAppName(appName);
            if(pkgName != null && launchPackage(pkgName)) {
                return true;
            }
        }
        return false;
    }
	
	protected void showGoogleAppDialog()
	{
		// A second request while the prompt is up is ignored.
		if(googleDialogShown)
			return;
		googleDialogShown = true;
		
		DialogHelper.showSystemConfirm(AppEnvironment.getInstance().getContext(),
                            AppUtils.getResString(R.string.etc_alert_need_google_app),
                            AppUtils.getResString(R.string.common_button_navigate),
                            AppUtils.getResString(R.string.common_button_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    googleDialogShown = false;
                                    // Any failure to open the store listing is swallowed, so the
                                    // prompt just closes.
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri
                                                .parse("market://details?id=com.google.android.googlequicksearchbox"));
                                        AppEnvironment.getInstance().getContext().startActivity(intent);
                                    }
                                    catch (Throwable th) {

                                    }
                                }
                            },

							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									googleDialogShown = false;
								}
							});
	}

    /**
     * Launches the app as the given package name
     * @return true if app is launched successfully.
     */
    boolean launchPackage(String pkgName) {
        try {
            Context context = AppEnvironment.getInstance().getContext();
            PackageManager pm = context.getPackageManager();
            // getLaunchIntentForPackage can return null; any exception from starting it ends in
            // false, so the caller tries the next text.
            Intent intent = pm.getLaunchIntentForPackage(pkgName);
            context.startActivity(intent);
            EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_APP_LAUNCHED, null);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * handle "Search Naver" Operation with recognized phrase.
     * @return true if a search was started.
     */
    boolean handleSearchCommand(String[] texts) {
        for(String s:texts) {
            int execIdx = s.indexOf("검색");
            if(execIdx==-1)
                continue;
            // Remove Pet name, and then search
            s = s.substring(0, execIdx).trim();
            if(s.length()==0)
                continue;

            // The placeholder with its endings is removed before the bare form, so removing the
            // bare form first cannot leave a stray ending behind.
            s = s.replace("[PET_NAME]야", "");
            s = s.replace("[PET_NAME]아", "");
            s = s.replace("[PET_NAME]", "");

            try {
                // UTF-8 is always supported by Java, so the catch only logs.
                s = URLEncoder.encode(s, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Context context = AppEnvironment.getInstance().getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The encoded query is put into a fixed search URL opened in a new task, followed by
            // the same event 30 sent after an app launch.
            intent.setData(Uri.parse("http://search.naver.com/search.naver?where=nexearch&query="+s+"&sm=top_hty&fbm=1&ie=utf8"));
            context.startActivity(intent);
            EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_APP_LAUNCHED, null);

            return true;
        }
        return false;
    }


    /**
	 * Starts Recording Session for Pet.
	 * @param petControl initiator Pet.
	 * @param speechType {@link SpeechEngine.SpeechType} 값.
	 * @param quiet true to start a new session and listen right away; false to restart for the current recording pet after the retry delay.
	 */
	public void startSession(BaseActivity activity, final ObjSpeechControl petControl, final SpeechEngine.SpeechType speechType, final boolean quiet)
	{
        if(petControl == null) {
            if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_SPEECH, "No PetControl");
            return;
        }

        // A non-quiet call only restarts for the pet already recording; any other pet is rejected
        // with no state change.
        if(!quiet && recordingPet != petControl) {
            if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_SPEECH, "Invalid Pet Control");
            return;
        }

        boolean needGoogle = (speechType== SpeechEngine.SpeechType.Recognizer);

        // Check Google Recognizer is available
        if(needGoogle && !SpeechRecognizer.isRecognitionAvailable(AppEnvironment.getInstance().getContext())) {
            if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_SPEECH, "No Speech Module");

            showGoogleAppDialog();
            return;
        }

		// Session state is set before the permission check so a pending permission request can
		// resume with the same pet and type.
		recordingPet = petControl;
        this.speechType = speechType;
        failuresLeft = maxFailures;

		if (checkRecordPermission(activity) == false)
			return;

        if (quiet) {
            if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_SPEECH, "Session Started");
            EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_FIRST_SPEECH_SESSION, null);
            // Volume type 1 mutes once per session here, while types above 1 mute on every restart
            // in restartListening.
            if(speechType== SpeechEngine.SpeechType.Recognizer && AppUtils.SPEECH_VOLUME_TYPE==1) {
                SoundManager.getInstance().muteVolume(0);
            }
        }

        // quiet is passed as immediately: a new session listens after 200 ms, a restart waits the
        // error delay first, and both show the start UI.
        scheduleRestart(false, quiet, false);
	}

	/**
	 * Stops recording session
	 * @param petControl if null, stops session regardless of Pet
	 * @param isError true if stopping caused by error
	 * <p>This method is called when recording is finished/stopped by user/error.</p>
	 */
	public void stopSession(ObjSpeechControl petControl, boolean isError)
	{
		// Does nothing with no active session or for a different pet; a null petControl stops
		// whatever session is active.
		if(recordingPet==null)
			return;

        if(petControl!=null) {
            if (recordingPet !=petControl)
                return;
        }
        
        // Volume type 0 leaves sound alone, type 3 restores at once, and any other type restores
        // after 1000 ms in recognizer mode.
        if(AppUtils.SPEECH_VOLUME_TYPE!=0) {
                if(speechType==SpeechEngine.SpeechType.Recognizer) {
                    if(AppUtils.SPEECH_VOLUME_TYPE!=3) {
                        // To restore the sound state after the delay
                        SoundManager.getInstance().restoreVolume(1000);
                    }
                    else {
                        SoundManager.getInstance().restoreVolume(0);
                    }
                }
        }

		stopEngine();
        ObjSpeechControl  tmp = recordingPet;
        // Clearing recordingPet cancels any pending delayed restart, since both callbacks check
        // it.
        recordingPet = null;
        flushPendingEndEvent();

        if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_SPEECH, "Session Stopped");
        EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_LAST_SPEECH_SESSION, null);

        // The pet saved in tmp gets the error UI or hides its speech UI.
        if(isError) {
            tmp.showSpeechErrorUI();
        } else {
            tmp.hideSpeechUI();
        }
	}


	@Override
	public void onRecordStarted() {
        if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_SPEECH, "onRecordStarted");
    }

	@Override
	public void onRecordSucceeded() {
        // Late engine callbacks after stopSession are ignored.
        if(recordingPet == null)
            return;

        if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_SPEECH, "onRecordSucceeded");

        flushPendingEndEvent();

        // Only recorder mode plays back here; recognizer mode continues in
        // onResultRecognizedStrings.
        if(speechType== SpeechEngine.SpeechType.Recorder) {
			recordingPet.playNewScenarioByEvent("recordEnd", true);
			// 재생 UI 표시
			recordingPet.showSpeechPlayUI();
		}
	}

    void flushPendingEndEvent() {
        // Sends event 33 at most once per shown start, and only while a pet is recording.
        if((recordingPet !=null) && pendingEndEvent) {
            pendingEndEvent = false;
			EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_SPEECH_STOPPED, null);
        }
    }

    @Override
    public void onPartialRecognizedStrings(ArrayList<String> texts) {
        // Partial results are forwarded as event 55 without touching session state.
        EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_PARTIAL_VOICE, texts);
    }

    @TargetApi(23)
    void retryAfterPermission() {
        // Called after either permission path; if granted, the session restarts as a fresh quiet
        // start with the saved pet and type, and if denied, recordingPet is cleared without
        // stopSession's UI or events.
        boolean hasPermission = (AppEnvironment.getInstance().getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED);
        if (hasPermission) {
            startSession(null, recordingPet, speechType, true);
        } else {
            recordingPet = null;
        }
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode!=25)
            return false;
		if (permissionPending) {
			// Only permissions[0] is checked; the flag clears once the microphone request answers,
			// whatever the grant result, and retryAfterPermission rechecks the actual permission.
			if (Manifest.permission.RECORD_AUDIO.equals(permissions[0])) {
				permissionPending = false;
				retryAfterPermission();
				return true;
			}
		}
        return false;
    }



	@Override
	public void onResultRecognizedStrings(ArrayList<String> results) {
        if(recordingPet == null)
            return;
        // On valid input from SpeechRecognizer, reset the failure count.
        failuresLeft = maxFailures;

        // The results are kept as an array and passed to normalizeRecognizedTexts before any
        // handler reads them.
        lastRecognizedTexts = results.toArray(new String[0]);
        recordingPet.normalizeRecognizedTexts(lastRecognizedTexts);

        // Handlers run in a fixed priority (app launch, search, message, call), and the first that
        // claims the text ends the session.
        if(handleLaunchAppCommand(lastRecognizedTexts)) {
            stopSession(null, false);
            return;
        }

        if(handleSearchCommand(lastRecognizedTexts)) {
            stopSession(null, false);
            return;
        }

        if(handleMessageCommand(lastRecognizedTexts)) {
            stopSession(null, false);
            return;
        }

        if(handleCallCommand()) {
            stopSession(null, false);
            return;
        }

        // dialNumber inside handleCallCommand may already have stopped the session, leaving
        // recordingPet null.
        if(recordingPet !=null) {
            if(speechType== SpeechEngine.SpeechType.Recognizer && AppUtils.SPEECH_VOLUME_TYPE>1) {
                // Restore volume immediately
                SoundManager.getInstance().restoreVolume(0);
            }
			// The pet picks a scenario for the texts; the play UI and event 28 follow only if it
			// accepts "speech". Event 28 carries the first recognized text for default params,
			// otherwise the scenario's selected param.
			recordingPet.playNewScenarioByEvent("speech", this.lastRecognizedTexts, true, null);

			// 선택된 인터렉션이 있을때에만 UI표시
			Scenario selectedScenario = recordingPet.getCurrentScenario();
			if (selectedScenario.canApplyEvent("speech")) {
				if (selectedScenario.isDefaultEventsParam())
					EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_RECOGNIZED_TEXT, this.lastRecognizedTexts[0]);
				else
					EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_RECOGNIZED_TEXT, selectedScenario.getSelectedEventParam());
                // 재생 UI 표시
                recordingPet.showSpeechPlayUI();
			}
		}
	}

    /**
     * Restarts listening after the error retry delay.
     * @param error the failure reason.
     * @param message the message to show, or null.
     */
    @Override
    public void onFailed(SpeechError error, String message) {
        if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_SPEECH, "onFailed : " + error);
        if (recordingPet == null)
            return;

        if (speechType == SpeechEngine.SpeechType.Recorder)
            recordingPet.playNewScenarioByEvent("recordError", true);

        // Timeout counts as two failures
        failuresLeft -= (error== SpeechError.Timeout?2:1);

        // The toast shows only once failures are used up and a message exists.
        if(failuresLeft<=0 && message!=null) {
            Toast.makeText(AppEnvironment.getInstance().getContext(), message, Toast.LENGTH_LONG).show();
        }

        // 녹음 재시작
        scheduleRestart(true, false, message!=null);//on failure
        // Every failure schedules a quiet restart, and a null message makes the final stop hide
        // the UI instead of showing the error UI; event 75 follows only for timeout and no-match.
        if(error== SpeechError.Timeout || error== SpeechError.NoMatch ) {
            EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_NO_MATCH_OR_TIMEOUT, null);
        }
	}

    public ObjSpeechControl getRecordingPet() {
        return recordingPet;
    }
    public SpeechEngine.SpeechType getSpeechType() { return speechType; }

    /**
     * Called with the result of {@link PermissionRequestActivity}.
     * @param eventCode the dispatched event code.
     */
    @Override
    public void onEventDispatched(int eventCode, Object data) {
        // Only event 78 is registered, so any call here is the permission answer; unregistering
        // first means it is handled once.
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_REQ_VOC_PERMISSION_RESULT, this);
        retryAfterPermission();
    }

    /**
     * Simulates recognized voice.
     * @param text recognized text.
     */
    public void simulateRecognizedVoice(String text) {
        ArrayList<String> texts = new ArrayList<String>();
        texts.add(text);
        // Runs the text through the same path as a real result, which calls recordingPet before
        // any null check, so a session must be active.
        this.onResultRecognizedStrings(texts);
    }

    /**
     * <p>Changes new Pet for Speech Recording.</p>
     * <p>The previous Pet hides its speech UI and recording restarts for the new Pet.</p>
     * @param petControl new Pet control.
     */
    public void changePet(ObjSpeechControl petControl) {
        // Does nothing with no active session or when the same pet is passed again; the switch
        // skips stopSession, so event 74 and the stop UI are not sent.
        if(recordingPet !=null && recordingPet != petControl) {
            recordingPet.hideSpeechUI();
        } else {
            return;
        }

        // The new pet is set before flushPendingEndEvent, which needs a non-null pet to send the
        // pending end event.
        recordingPet = petControl;

        // Sound is restored and then, for volume type 1, muted again, matching a fresh start.
        if(speechType== SpeechEngine.SpeechType.Recognizer && AppUtils.SPEECH_VOLUME_TYPE!=0) {
            // To restore the sound state now
            SoundManager.getInstance().restoreVolume(0);
        }

        stopEngine();
        flushPendingEndEvent();
        if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_SPEECH, "Session Stopped");
        failuresLeft = maxFailures;
        if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_SPEECH, "Session Started");

        if(speechType== SpeechEngine.SpeechType.Recognizer && AppUtils.SPEECH_VOLUME_TYPE==1) {
            SoundManager.getInstance().muteVolume(0);
        }

        // Listening resumes after 200 ms with the start UI shown on the new pet.
        scheduleRestart(false, true, false);
        if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_SPEECH, "Pet Changed : " + petControl.getObjId());
    }

    /**
     * Sets delay for resuming speech detection in case of error.
     * @param time the delay in milliseconds.
     */
    public void setErrorRetryDelay(long time) {
        // Takes effect from the next failure; init replaces it with the stored value when it runs.
        errorRetryDelay = time;
    }

    /**
     * Get delay for resuming speech detection in case of error.
     * @return delay in milliseconds.
     */
    public long getErrorRetryDelay() { return errorRetryDelay; }

    public String[] getLastRecognizedTexts() { return lastRecognizedTexts; }
}
