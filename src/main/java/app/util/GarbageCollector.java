/*
 * Hides views at once and detaches them from their parents later in one batch. Each addGarbageView
 * restarts a 100-unit DelayedCommand, so a burst of calls is removed together when it completes.
 */
package app.util;

import android.view.View;
import android.view.ViewGroup;

import app.command.Command;
import app.command.DelayedCommand;

import java.util.ArrayList;

public class GarbageCollector implements Command.CommandListener {

	static GarbageCollector instance;
	
	public static GarbageCollector getInstance()
	{
		if ( GarbageCollector.instance == null )
			GarbageCollector.instance = new GarbageCollector();
		return instance;
	}
	
	ArrayList<View> garbageViews = new ArrayList<View>();
	DelayedCommand command;
	
	public void addGarbageView(View v)
	{
		v.clearAnimation();
		// Moved off-screen, transparent and gone, so it stops showing before removal.
		v.setX(-1000);
		v.setAlpha(0.0f);
		v.setVisibility(View.GONE);
		
		garbageViews.add(v);
		// Cancelling the pending command restarts the delay from the latest added view.
		if ( command != null )
			command.cancel();
		
		command = new DelayedCommand(100);
		command.setOnCommandResult(this);
		command.execute();
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		
		this.command = null;
		for ( View v : garbageViews )
		{
			v.clearAnimation();
			ViewGroup vp = (ViewGroup) v.getParent();
			if ( vp != null )
				vp.removeView(v);
		}
		garbageViews.clear();
	}
}
