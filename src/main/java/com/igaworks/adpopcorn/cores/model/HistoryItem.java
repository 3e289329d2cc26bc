/*
 * Holds the title, date and reward of one history row as plain strings, each returned exactly as
 * set. The date is never parsed, and an unset field reads back as null.
 */
package com.igaworks.adpopcorn.cores.model;

/**
 * One completed campaign in the history dialog.
 */
public class HistoryItem {

	private String title;
	private String date;
	private String reward;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public void setReward(String reward) {
		this.reward = reward;
	}

	public String getReward() {
		return reward;
	}
}
