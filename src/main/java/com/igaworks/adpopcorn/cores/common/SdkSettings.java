/*
 * Holds the SDK's user-visible texts as public string fields that callers read directly.
 * getInstance creates one shared instance and runs init before returning it, so no field read
 * through it is null. init may be called again later to refill every field for the current
 * language. Each loader assigns every field, so switching language leaves no text from the other
 * language behind.
 */
package com.igaworks.adpopcorn.cores.common;

import android.content.Context;

/**
 * The SDK's texts, in the device language: English on an English device, Korean otherwise.
 */
public class SdkSettings {

	/**
	 * Created lazily by getInstance and never cleared.
	 */
	private static SdkSettings instance;

	/**
	 * Holds the application context when there is one, so the shared instance does not hold on to
	 * an activity passed in; init reads the language from its resources.
	 */
	private Context context;
	/**
	 * Public and mutable: a value a caller sets stays until the next init overwrites it.
	 */
	public String alertTitle;
	public String noticeTitle;
	public String confirmText;
	public String cancelText;
	public String retryText;
	public String continueText;
	public String exitText;
	public String exitConfirmMessage;
	public String networkRetryMessage;
	/**
	 * A format string with one %s, filled with String.format; given "100 points", the English text
	 * becomes "100 points has been rewarded."
	 */
	public String rewardCompleteFormat;
	public String alreadyCompletedMessage;
	public String installButtonText;
	public String linkButtonText;
	public String replayText;
	public String replayInstallText;
	public String replayLinkText;
	/**
	 * Numbered texts such as userGuideText1 and userGuideText2, or the four csGuide lines, form
	 * ordered sets of lines.
	 */
	public String userGuideText1;
	public String userGuideText2;
	public String videoBottomText;
	public String watchToEndMessage;
	public String videoErrorMessage;
	public String videoIoErrorMessage;
	public String videoTimeoutMessage;
	public String videoUnsupportedMessage;
	/**
	 * Two wordings for the same participated state; each loader gives them different values.
	 */
	public String participatedText;
	public String participatedTextAlt;
	public String typeInstallText;
	public String typeRunText;
	public String typeActionText;
	public String typeJoinText;
	public String typeVideoText;
	public String csTitle;
	public String historyButtonText;
	public String csGuideTitle;
	public String csGuideFirstLine;
	public String csGuideSecondLine;
	public String csGuideThirdLine;
	public String csGuideFourthLine;
	public String moreLinkText;
	public String categoryPlaceholder;
	public String categoryOtherText;
	public String formNotice;
	public String nameHint;
	public String phoneHint;
	public String emailHint;
	/**
	 * Starts with a space so it can be appended right after a hint: "Name" plus this gives "Name
	 * *".
	 */
	public String requiredMark;
	/**
	 * The three domains are the same in both languages; only emailDomainCustom is translated.
	 */
	public String emailDomainFirst;
	public String emailDomainSecond;
	public String emailDomainThird;
	public String emailDomainCustom;
	public String messageHint;
	public String footnoteText;
	public String submitText;
	/**
	 * Labels and messages pair up by position: optionFirstLabel goes with optionFirstMessage, and
	 * optionSecondLabel with optionSecondMessage.
	 */
	public String optionFirstLabel;
	public String optionSecondLabel;
	public String optionFirstMessage;
	public String optionSecondMessage;
	public String linkConfirmTitle;
	public String linkConfirmMessage;
	public String confirmButtonText;
	public String selectCategoryMessage;
	public String requiredFieldsMessage;
	public String invalidPhoneMessage;
	public String invalidEmailMessage;
	public String messageRequiredMessage;
	public String submitSuccessTitle;
	public String submitSuccessMessage;
	public String submitFailedMessage;
	public String titleText;
	public String dateHeaderText;
	public String titleHeaderText;
	public String rewardHeaderText;
	public String emptyHistoryText;
	public String historyFooterText;
	public String gaugeTitle;
	public String gaugeHint;
	public String errorTitle;
	public String errorMessage;
	public String closeText;
	public String helpNotice;
	public String helpDescription;

	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private SdkSettings(Context context) {
		// Falls back to the given context if getApplicationContext returns null.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * The texts are filled when the instance is created.
	 */
	public static synchronized SdkSettings getInstance(Context context) {
		// Only the first call builds and fills the instance; the context passed to later calls is
		// ignored.
		if (instance == null) {
			instance = new SdkSettings(context);
			instance.init();
		}
		return instance;
	}

	/**
	 * Fills the texts again for the current device language.
	 */
	public void init() {
		// Only the language code is checked: "en" in any region, such as en_GB, gives English,
		// while "ko", "ja" or any other code gives Korean.
		if ("en".equals(context.getResources().getConfiguration().locale.getLanguage()))
			loadEnglish();
		else
			loadKorean();
	}

	/**
	 * Korean texts, assigned in the same field order as loadEnglish.
	 */
	private void loadKorean() {
		// Several fields share a value, such as the three notice titles, or exitText and
		// closeText, but they stay separate fields, so one can change without the others.
		alertTitle = "알림";
		noticeTitle = "알림";
		confirmText = "확인";
		cancelText = "취소";
		retryText = "다시 시도";
		continueText = "계속 보기";
		exitText = "닫기";
		exitConfirmMessage = "지금 닫으면 보상을 받을 수 없습니다. 닫으시겠습니까?";
		networkRetryMessage = "네트워크 오류가 발생했습니다. 다시 시도하시겠습니까?";
		// The %s opens the sentence here as in English, so the same argument fits both formats.
		rewardCompleteFormat = "%s 지급이 완료되었습니다.";
		alreadyCompletedMessage = "이미 보상을 받은 광고입니다.";
		installButtonText = "설치하기";
		linkButtonText = "자세히 보기";
		replayText = "다시 보기";
		replayInstallText = "설치하기";
		replayLinkText = "바로가기";
		userGuideText1 = "영상을 끝까지 시청하면 보상이 지급됩니다.";
		userGuideText2 = "보상 지급까지 시간이 걸릴 수 있습니다.";
		videoBottomText = "모바일 네트워크에서는 데이터 요금이 발생할 수 있습니다.";
		watchToEndMessage = "영상을 끝까지 시청해 주세요.";
		videoErrorMessage = "영상을 재생할 수 없습니다.";
		videoIoErrorMessage = "재생 중 네트워크 오류가 발생했습니다.";
		videoTimeoutMessage = "영상 로딩 시간이 초과되었습니다.";
		videoUnsupportedMessage = "지원하지 않는 영상 형식입니다.";
		participatedText = "완료";
		participatedTextAlt = "참여완료";
		typeInstallText = "설치형";
		typeRunText = "실행형";
		typeActionText = "참여형";
		typeJoinText = "가입형";
		typeVideoText = "동영상";
		csTitle = "고객센터";
		historyButtonText = "참여내역";
		csGuideTitle = "문의 전 확인해 주세요";
		// Each guide line carries its own "· " bullet, so the lines can be shown as plain text.
		csGuideFirstLine = "· 보상은 참여 후 지급까지 시간이 걸릴 수 있습니다.";
		csGuideSecondLine = "· 이미 설치한 적이 있는 앱은 보상이 지급되지 않습니다.";
		csGuideThirdLine = "· 참여 조건을 모두 완료해야 보상이 지급됩니다.";
		csGuideFourthLine = "· 네트워크 상태에 따라 지급이 늦어질 수 있습니다.";
		moreLinkText = "더보기";
		categoryPlaceholder = "문의 유형을 선택해 주세요";
		categoryOtherText = "기타";
		// The \n splits the notice over two lines.
		formNotice = "보상 관련 문의는 참여한 광고를 선택한 뒤\n내용을 남겨 주세요.";
		nameHint = "이름";
		phoneHint = "휴대폰 번호";
		emailHint = "이메일";
		requiredMark = " *";
		emailDomainFirst = "naver.com";
		emailDomainSecond = "gmail.com";
		emailDomainThird = "daum.net";
		emailDomainCustom = "직접 입력";
		messageHint = "문의 내용을 입력해 주세요";
		footnoteText = "답변은 입력하신 이메일로 보내 드립니다.";
		submitText = "문의하기";
		optionFirstLabel = "보상이 지급되지 않았어요";
		optionSecondLabel = "광고가 보이지 않아요";
		optionFirstMessage = "참여한 광고를 문의 유형에서 선택한 뒤 문의를 남겨 주시면 확인 후 답변 드리겠습니다.";
		optionSecondMessage = "참여할 수 있는 광고는 기기와 참여 이력에 따라 다르며, 없을 수도 있습니다.";
		linkConfirmTitle = "알림";
		linkConfirmMessage = "광고주 고객센터로 이동합니다. 계속하시겠습니까?";
		confirmButtonText = "확인";
		selectCategoryMessage = "문의 유형을 선택해 주세요.";
		requiredFieldsMessage = "필수 항목을 모두 입력해 주세요.";
		invalidPhoneMessage = "휴대폰 번호를 정확히 입력해 주세요.";
		invalidEmailMessage = "이메일 주소를 정확히 입력해 주세요.";
		messageRequiredMessage = "문의 내용을 입력해 주세요.";
		submitSuccessTitle = "문의 완료";
		submitSuccessMessage = "문의가 접수되었습니다.";
		submitFailedMessage = "문의 전송에 실패했습니다. 잠시 후 다시 시도해 주세요.";
		titleText = "참여 내역";
		dateHeaderText = "날짜";
		titleHeaderText = "광고";
		rewardHeaderText = "보상";
		emptyHistoryText = "참여 내역이 없습니다.";
		historyFooterText = "최근 참여 내역이 표시됩니다.";
		gaugeTitle = "플러스락 보상 게이지";
		gaugeHint = "게이지가 가득 차면 보상이 지급됩니다.";
		errorTitle = "오류";
		errorMessage = "네트워크 오류가 발생했습니다. 다시 시도해 주세요.";
		closeText = "닫기";
		helpNotice = "잠금화면 설정에서 플러스락을 ON 으로 켜 주세요.";
		helpDescription = "플러스락을 ON 으로 두면 잠금화면에서 광고를 보고 보상을 받을 수 있습니다.";
	}

	/**
	 * English texts for the same fields.
	 */
	private void loadEnglish() {
		alertTitle = "Notice";
		noticeTitle = "Notice";
		confirmText = "OK";
		cancelText = "Cancel";
		retryText = "Retry";
		continueText = "Keep watching";
		exitText = "Close";
		exitConfirmMessage = "If you close now you won't get the reward. Close?";
		networkRetryMessage = "Network error. Try again?";
		rewardCompleteFormat = "%s has been rewarded.";
		alreadyCompletedMessage = "You already received this reward.";
		installButtonText = "Install";
		linkButtonText = "Learn more";
		replayText = "Replay";
		replayInstallText = "Install";
		replayLinkText = "Go";
		userGuideText1 = "Watch to the end to get your reward.";
		userGuideText2 = "The reward may take a moment.";
		videoBottomText = "Data charges may apply on mobile networks.";
		watchToEndMessage = "Please watch the video to the end.";
		videoErrorMessage = "Cannot play this video.";
		videoIoErrorMessage = "Network error while playing.";
		videoTimeoutMessage = "Video loading timed out.";
		videoUnsupportedMessage = "Video format not supported.";
		participatedText = "Done";
		participatedTextAlt = "Joined";
		typeInstallText = "Install";
		typeRunText = "Run";
		typeActionText = "Action";
		typeJoinText = "Join";
		typeVideoText = "Video";
		csTitle = "Customer support";
		historyButtonText = "History";
		csGuideTitle = "Before you ask";
		csGuideFirstLine = "· A reward may take some time to arrive after you take part.";
		csGuideSecondLine = "· Apps you installed before earn no reward.";
		csGuideThirdLine = "· The reward comes only when every condition is met.";
		csGuideFourthLine = "· A poor network can delay the reward.";
		moreLinkText = "More";
		categoryPlaceholder = "Select inquiry type";
		categoryOtherText = "Other";
		// Like the Korean notice, this holds a \n that breaks it into two lines.
		formNotice = "For a reward inquiry, choose the ad you took part in\nand describe the problem.";
		nameHint = "Name";
		phoneHint = "Phone number";
		emailHint = "Email";
		// Same value as in Korean, since the asterisk needs no translation.
		requiredMark = " *";
		emailDomainFirst = "naver.com";
		emailDomainSecond = "gmail.com";
		emailDomainThird = "daum.net";
		emailDomainCustom = "Type it in";
		messageHint = "Describe the problem";
		footnoteText = "We will reply to your email.";
		submitText = "Send";
		optionFirstLabel = "I did not get my reward";
		optionSecondLabel = "I see no ads";
		optionFirstMessage = "Choose the ad you took part in as the inquiry type and send us your inquiry; we will check it and reply.";
		optionSecondMessage = "The ads on offer depend on your device and past participation, and there may be none.";
		linkConfirmTitle = "Notice";
		linkConfirmMessage = "You'll be taken to the advertiser's support page. Continue?";
		confirmButtonText = "OK";
		selectCategoryMessage = "Choose an inquiry type.";
		requiredFieldsMessage = "Fill in all required fields.";
		invalidPhoneMessage = "Enter a valid phone number.";
		invalidEmailMessage = "Enter a valid email.";
		messageRequiredMessage = "Enter your message.";
		submitSuccessTitle = "Sent";
		submitSuccessMessage = "Your inquiry was received.";
		submitFailedMessage = "Sending failed. Try again later.";
		titleText = "Participation history";
		dateHeaderText = "Date";
		titleHeaderText = "Campaign";
		rewardHeaderText = "Reward";
		emptyHistoryText = "No history yet.";
		historyFooterText = "Recent participations are shown.";
		gaugeTitle = "PlusLock reward gauge";
		gaugeHint = "You get the reward when the gauge is full.";
		errorTitle = "Error";
		errorMessage = "Network error. Try again.";
		closeText = "Close";
		helpNotice = "Turn PlusLock ON in the lock screen settings.";
		helpDescription = "With PlusLock ON you can see ads on the lock screen and earn rewards.";
	}
}
