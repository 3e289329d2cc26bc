/*
 * Limits how many more times each news expression may be shown. Each expression has a
 * remaining-show counter, kept in an insertion-ordered list with a map for lookup and capped at
 * 100 entries, the oldest dropped first. Changes are written to NewCount.dat as a Bundle, which
 * init loads and logout deletes.
 */
package com.qualavik.mylittlepet.core;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.mylittlepet.data.NewsCountInfo;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.FileUtils;

public class NewsCountManager {

	static NewsCountManager instance;

	final int defaultLimit = 3;
	final int maxEntries = 100;
	
	ArrayList<NewsCountInfo> logList = new ArrayList<>();
	HashMap<String, NewsCountInfo> entryMap = new HashMap<>();

	
	public static NewsCountManager getInstance() {
		if(instance ==null)
			instance = new NewsCountManager();
		return instance;
	}
	
	void save()
	{
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("logs", logList);
		FileUtils.saveBundleToFile(bundle, getFilename( AppEnvironment.getInstance().getContext()));
	}
	
	public void blockNewsExpression(String expr)
	{
		// Blocking sets the counter to zero, creating a zero-count entry for a new expression, so
		// checkNewsExpression then returns false.
		NewsCountInfo info = entryMap.get(expr);
		if(info ==null) {
			info = new NewsCountInfo(expr, 0);

			logList.add(info);
			entryMap.put(expr, info);
			
			// Trims from the front, where the oldest entries sit, and removes each one from the
			// map too so both stay in step.
			while(logList.size() > maxEntries) {
				info = logList.remove(0);
				entryMap.remove(info.getText());
			}
		}
		else {
			info.setCount(0);
		}
		save();
	}

	/**
	 * A new expression starts at defaultLimit - 1 and is shown; each later call shows it and
	 * decrements while the count is positive, so it appears three times (counts 2, 1, 0) and the
	 * fourth call returns false.
	 */
	public boolean checkNewsExpression(String expr)
	{
		NewsCountInfo info = entryMap.get(expr);
		boolean bShow;
		if(info ==null) {
			info = new NewsCountInfo(expr, defaultLimit - 1);	// 현재 정보는 있으므로 표시해 준다

			logList.add(info);
			entryMap.put(expr, info);
			
			while(logList.size() > maxEntries) {
				info = logList.remove(0);
				entryMap.remove(info.getText());
			}
			save();
			bShow = true;
		}
		else {
			if(info.getCount()>0) {
				info.setCount(info.getCount()-1);
				bShow = true;
				save();
			}
			else {
				// A refusal changes nothing, so nothing is saved.
				bShow = false;
			}
		}
		
		return bShow;
	}
	
	public String getFilename(Context ctx)
	{
		return ctx.getFilesDir() + "/NewCount.dat";
	}
	
	public void init(Context ctx)
	{
		Bundle bundle = FileUtils.readBundleFromFile(NewsCountInfo.class.getClassLoader(), getFilename(ctx));
		if(bundle!=null) {
			// Replaces the list with the stored one; entryMap is filled from it without being
			// cleared first.
			logList = bundle.getParcelableArrayList("logs");

			for(NewsCountInfo info : logList) {
				entryMap.put(info.getText(),  info);
			}
		}
	}
	
	public void logout(Context ctx)
	{
		FileUtils.deleteFile(getFilename(ctx));
		FileUtils.deleteFile(getFilename(ctx)+"_");
		logList.clear();
		entryMap.clear();
	}
}
