/*
 * Reacts to incoming SMS broadcasts by reading the sender of the first PDU. It then waits two
 * seconds through a DelayedCommand, with the receiver itself as listener, before looking up the
 * contact. The lookup stores the contact as the last SMS contact and dispatches EVTID_NEW_SMS with
 * it.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.facedeco.ContactCommand;

public class SMSMessageReceiver extends BroadcastReceiver implements Command.CommandListener {
	static void lookupSmsContact(String number) {
		ContactCommand cmd = new ContactCommand(number);
		cmd.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				ContactCommand.setLastSMSContact(((ContactCommand)command).getContact());
				EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_NEW_SMS, ((ContactCommand)command).getContact());
			}});
		cmd.execute();
	}
	
	/**
	 * Skips PDU parsing and the two-second delay and goes straight to the lookup.
	 */
	public static void simulate(String number) {
		SMSMessageReceiver.lookupSmsContact(number);
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		// The number arrives as the command data set in onReceive.
		String incomingNumber = (String)command.getData();
		lookupSmsContact(incomingNumber);
	}

	@Override
    public void onReceive(Context context, Intent intent) {  
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Object[] smsExtras = (Object[]) extras.get("pdus");
            if (smsExtras != null) {
    	        // Sized for every PDU, but only index 0 is ever filled. A broadcast with no pdus
    	        // extra, or with an empty array, sends nothing.
    	        SmsMessage[] msgs = new SmsMessage[smsExtras.length];
    	        
    	        // 첫 번째 메시지만 처리한다
    	        if (0 < smsExtras.length) {
    	            msgs[0] = SmsMessage.createFromPdu((byte[])smsExtras[0]);
    	            String incomingNumber = msgs[0].getDisplayOriginatingAddress();
    	            
    	            // 2초 delay를 주고 execute!!
    	            DelayedCommand delayed = new DelayedCommand(2000);
    	            delayed.setOnCommandResult(this);
    	            delayed.setData(incomingNumber);
    	            delayed.execute();
    	        }
            }
        }
    }

}
