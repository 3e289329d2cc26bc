/*
 * Follows the call state on each broadcast, reading it from TelephonyManager rather than from the
 * intent. The caller number and a ringing flag are kept in static fields between broadcasts. A
 * ring that ends in idle is a missed call and starts a contact lookup, then a two-second delay,
 * then an EVTID_MISSED_CALL event. EVTID_CALLING is sent as true on the first ring or an outgoing
 * call, and as false on every idle.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.util.AppLogger;
import app.util.PrefsStore;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.facedeco.Contact;
import com.qualavik.mylittlepet.facedeco.ContactCommand;

/**
 * 전화 착신 broadcast 받아서 contact 정보 찾아서 기록한다
 *
 */
public class PhoneCallReceiver extends BroadcastReceiver {
	static String incomingNumber;
	/**
	 * Set on the first ring and cleared on offhook or idle, which is how an answered call is told
	 * apart from a missed one.
	 */
	static boolean wasRinging = false;
	
	static void sendAbsentNotification() {
		String value = PrefsStore.getConfigString(AppEnvironment.getInstance().getContext(), "setting.noti.absent_noti", "0");
		// Only the stored value "1" enables the sequence, and the default "0" ends it before any
		// lookup.
		if ("1".equals(value) == false)
			return;

		ContactCommand cmd = new ContactCommand(incomingNumber);
		cmd.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				final Contact contact = ((ContactCommand)command).getContact();
				ContactCommand.setLastCallContact(contact);

				// 이후 결과를 2초 delay로 downstream dispatch!!
				DelayedCommand delayed = new DelayedCommand(2000);
				delayed.setData(contact);
				delayed.setOnCommandResult(new Command.CommandListener() {
					@Override
					public void onCommandCompleted(Command command) {
						// The setting is read again after the delay, so turning it off within
						// those two seconds suppresses the event.
						String value = PrefsStore.getConfigString(AppEnvironment.getInstance().getContext(), "setting.noti.absent_noti", "0");
						if ("1".equals(value))
							EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_MISSED_CALL, command.getData());
					}});
				delayed.execute();
			}});
		cmd.execute();
	}

	/**
	 * With ringing true, the missed-call sequence runs at once with no CALLING event.
	 */
	public static void simulate(String number, boolean ringing) {
		incomingNumber = number;
		if (ringing)
			sendAbsentNotification();
		else
			EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_CALLING, true);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		switch (telephony.getCallState()) { 
		case TelephonyManager.CALL_STATE_RINGING: 
			boolean firstRinging = !wasRinging;
			wasRinging = true;
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_EVENT, "Incoming Call Ringing~~");
			
			String number = intent.getStringExtra("incoming_number");
			// The first ring always overwrites the number, even with null, while a later ring
			// without a number keeps the one already captured.
			if (firstRinging || number != null)
				incomingNumber = number;
			if (firstRinging)
				EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_CALLING, true);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			if (wasRinging) {
				wasRinging = false;
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_EVENT, "Incoming Call Accepted!!");
			}
			else {
				// 전화 거는 경우
				EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_CALLING, true);
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			if (wasRinging) {
				wasRinging = false;
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_EVENT, "Missed Call!!");
	
				// 부재중 알림 출력 sequence
				sendAbsentNotification();
			}
			EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_CALLING, false);
			break;
		}
	}

}
