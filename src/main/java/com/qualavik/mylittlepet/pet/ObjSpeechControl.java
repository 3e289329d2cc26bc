/*
 * Adds speech support to the deco control. Subclasses get empty UI callbacks to override, must
 * implement normalizeRecognizedTexts, and may widen supportVoiceRecord. clearAll ends any speech
 * session after the base cleanup.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.util.AttributeSet;

import com.qualavik.mylittlepet.core.SpeechController;

abstract public class ObjSpeechControl extends ObjDecoControl
{
	/**
	 * Static, so one value is shared by every instance; the balloon "contact" tag reads it.
	 */
	static public String currentContactName;

	public ObjSpeechControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ObjSpeechControl(Context context, boolean desktopMode) {
		super(context, desktopMode);
	}
	
	@Override
	public void clearAll(boolean keepState) {
		super.clearAll(keepState);
		// Passes this control to stopSession after the base clearAll has run.
		SpeechController.getInstance().stopSession(this, false);
	}
	
	abstract public void normalizeRecognizedTexts(String[] texts);

	public void showSpeechErrorUI() {
		
	}
	
	public void showSpeechStartUI() {
		
	}
	
	public void showSpeechPlayUI() {
		
	}
	
	public void hideSpeechUI() {
		
	}
	
	// subclass 는 이 method 를 override 해서 음성대화 지원여부를 변경할 수 있다.
	public boolean supportVoiceRecord() {
		// By default only an object whose objId is exactly "1014" supports voice.
		return "1014".equals(objId);
	}
}
