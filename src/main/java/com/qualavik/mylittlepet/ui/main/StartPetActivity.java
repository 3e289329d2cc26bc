/*
 * Runs the first-launch tutorial: a speech balloon shows one message per step while the user types
 * a pet name, then a Google sign-in registers the member and pet on the server before the final
 * message. step moves Start, Register, Finish, and its ordinal indexes introMessages. On Register
 * the next button starts the sign-in, and the chain handleSNSConnected, sendRegisterRequest,
 * onRegisterResult advances to Finish. A click on Finish stores the start time and closes the
 * screen.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppLogger;
import app.util.DialogHelper;
import app.util.JsonUtils;
import app.util.PermissionHelper;
import app.util.PrefsStore;
import app.util.SimpleTextWatcher;

import app.command.Command;
import app.command.EventDispatcher;
import app.command.ServerRequest;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.sns.SNSLoginActivity;

import java.util.Locale;

public class StartPetActivity extends SNSLoginActivity implements View.OnClickListener {
	/**
	 * Ordinals 0, 1 and 2 index introMessages, so the two must stay in the same order and length.
	 */
	enum Step {
		Start,
		Register,
		Finish
	}
	TextView balloonText;
	Button nextButton;
	EditText nameInput;
	
	Step step = Step.Start;
	
	/**
	 * Holds the trimmed name that was sent; showStep declares a local variable of the same name
	 * that hides this field.
	 */
	String petName;

	class IntroMessage {
		boolean enabled;
		int messageRes;
		
		public IntroMessage(boolean _e, int _r) {
			enabled = _e;
			messageRes = _r;
		}
	}
	/**
	 * One entry per Step, in Step order; enabled decides whether the next button is visible on
	 * that step.
	 */
	IntroMessage[] introMessages = new IntroMessage[]{
		new IntroMessage(true, R.string.start_intro_message_start),
		new IntroMessage(true, R.string.start_intro_message_google),
		new IntroMessage(true, R.string.start_intro_message_finish),
	};
	
	@Override
	public void onBackPressed() {
		// back key를 보류시킨다
		if (!tryDismissPopupView())
			super.onBackPressed();
	}

	void initViews() {
		balloonText = (TextView)findViewById(R.id.tv_balloon);
		
		nextButton = (Button)findViewById(R.id.btn_next);
		nextButton.setOnClickListener(this);
		
		nameInput = (EditText)findViewById(R.id.edit_input);
		nameInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				updateNextButton();
			}
		});
		// Country code lowercased; for example a KR locale gives "kr" and an 8-character name
		// limit, every other country 16.
		String langStr = Locale.getDefault().getCountry().toLowerCase();
		int length = langStr.equals("kr") ? 8 : 16;
		InputFilter[] FilterArray = new InputFilter[1];
	    FilterArray[0] = new InputFilter.LengthFilter(length);
	    nameInput.setFilters(FilterArray);

		String lang = langStr.equals("kr") ? "kr" : "en";

		// The language preference is written only when it is still empty, so an existing choice is
		// kept.
		String oldLang = PrefsStore.getStrValue(this, "setting.home.language", "");
		if ("".equals(oldLang))
			PrefsStore.setStrValue(this, "setting.home.language", lang);

		updateNextButton();
		
		showStep(0);
	}
	
	void updateNextButton() {
		// Whitespace-only input counts as empty; for example "  " trims to length 0, leaving the
		// button disabled at half alpha.
		boolean hasText = nameInput.getText().toString().trim().length() > 0;
		nextButton.setEnabled(hasText);
		nextButton.setAlpha(hasText ? 1 : .5f);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btn_next:
			// At Register the button starts the Google sign-in instead of advancing; the step then
			// moves on in onRegisterResult.
			if (step == Step.Register) {
				connectSNS(SNSType.Google);
			} else {
				advanceStep();
			}
			break;
		}
	}
	
	/**
	 * For example, Register (ordinal 1) shows step 2, Finish; a click on Finish stores the current
	 * time and closes the screen.
	 */
	void advanceStep() {
		 if (step == Step.Finish) {
			// close activity
			PrefsStore.setConfigLong(this, "app.start.pet.time", System.currentTimeMillis());
			finish();
		}
		else 
			showStep(step.ordinal() + 1);	// next Step
	}
	
	/**
	 * Every step after the first hides the name input and the keyboard and stretches the button to
	 * fill its parent.
	 */
	void showStep(int idx) {
		step = Step.values()[idx];
		
		if (idx != 0) {
			nameInput.setVisibility(View.GONE);
			hideKeyboard(nameInput);
			
			// 버튼 스타일 변경
			nextButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		String petName = AppEnvironment.getInstance().isEnglishVersion() ?
				getString(R.string.app_pet_name_en) : getString(R.string.app_pet_name_ko);
        // Newlines become <BR/> because Html.fromHtml drops plain line breaks; [PET_NAME] is
        // replaced with the localized pet name.
        String message = getString(introMessages[idx].messageRes).replace("\n", "<BR/>").replace("[PET_NAME]", petName);
        // The Finish message is formatted with the first pet's name, so login data must already be
        // set, which onRegisterResult does before advancing.
        if (idx == 2)
        	message = String.format(message, ProfileManager.getPets().getMyPetInfos()[0].getName());
        
		balloonText.setText(Html.fromHtml(message));
		// Every entry in the current table is enabled, so the button stays visible on every step.
		nextButton.setVisibility(introMessages[idx].enabled ? View.VISIBLE : View.INVISIBLE);
	}
	
	void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_start_tutorial_mini);
		
		initViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request 15 the screen closes if overlay permission is still missing; other codes go
		// to the base class.
		if (requestCode == 15) {	// SYSTEM_ALERT
			if (!PermissionHelper.checkCanDrawOverlays(this)) {
				finish();
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getScreenName() {
		return "start";
	}

	@Override
	public void handleSNSConnected(SNSConnectResult connectResult) {
		DialogHelper.hideProgress(this);

		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "handleConnectSNSResult : " + connectResult);
		}

		// On success the profile object id is stored under the email key and the home pet
		// visibility is set before registering.
		if (connectResult.isSucceeded()) {
			PrefsStore.setConfigString(this, "setting.home.email", connectResult.getMyProfile().getObjId());
			ServerTime.setHomePetVisible("2");

			sendRegisterRequest(connectResult);
		} else {
			// A failure with no message shows nothing; the user stays on Register and can press
			// next again.
			String errMsg = connectResult.getErrorMsg();
			if (errMsg != null) {
				DialogHelper.showAlertOK(this, errMsg);
			}
		}
	}

	/**
	 * Sends the SNS uid, auth token, app pet id and trimmed name; the reply is dropped if the
	 * activity was destroyed meanwhile.
	 */
	void sendRegisterRequest(SNSConnectResult connectResult) {
		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "sendRegisterRequest");
		}

		petName = nameInput.getText().toString().trim();

		DialogHelper.showProgress(this);

		ServerRequest command = new ServerRequest(this, AppUtils.getAPIUrl("RegisterMember"));
		command.addPostBodyVariable("userId", connectResult.getMyProfile().getUid());
		command.addPostBodyVariable("token", connectResult.getAuthToken());
		command.addPostBodyVariable("petId", AppUtils.PET_ID);
		command.addPostBodyVariable("name", petName);
		command.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				if (destroyed) return;

				DialogHelper.hideProgress(StartPetActivity.this);
				onRegisterResult((ServerRequest)command);
			}
		});
		command.execute();
	}

	void onRegisterResult(ServerRequest command) {
		// A server error shows an alert whose OK closes the tutorial.
		if (command.getErrorCode() != 0) {
			DialogHelper.showAlertOK(this, true, command.getErrorMsg(), getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			if (AppLogger.canLog) {
				AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "handleRegisterCommand Succeeded");
			}

			// Login data is applied with event firing, the logged-in event follows, then
			// advanceStep shows Finish using the pet loaded here.
			ProfileManager.getInstance().setLoginData(command.getBody(), true);
			EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_LOGGED_IN, null);
			AppEnvironment.getInstance().checkReportDAU();

			// 다음 단계로 진행
			advanceStep();

			// Any isNew value other than "Y", including a missing one, is treated as an existing
			// account being linked.
			if (!"Y".equals(JsonUtils.getJsonString(command.getBody(), "isNew"))) {	// 기존 계정 연결
				DialogHelper.showAlertOK(this, getString(R.string.start_ui_existing_id_loaded));
			}
		}
	}
}
