/*
 * Each broadcast creates and executes a fresh LauncherRegistry command, and the intent itself is
 * not read.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualavik.mylittlepet.facedeco.LauncherRegistry;

public class StartupTaskReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		LauncherRegistry command = new LauncherRegistry();
		command.execute();
	}
	
}
