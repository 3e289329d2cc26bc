/*
 * Holds one video campaign as a plain bag of values: the server's result header (result, code and
 * message) and the campaign's texts, image and video URLs, click settings and store figures.
 * Setters store their argument unchanged, and the getters return it under names of their own, such
 * as getCampaignKey for key, getAuthToken for auth and getCompleteUrl for videoImpression. Unset
 * strings read back as null, averageRating as 0.0, adType as 0 and autoRedirect as false.
 */
package com.igaworks.adpopcorn.cores.model;

/**
 * One video campaign as VideoParser reads it from the server.
 */
public class Campaign {

	private boolean result;
	private int resultCode;
	private String resultMsg;
	private String key;
	private String auth;
	private String title;
	private String desc;
	private String iconImageURL;
	private String landscapeImageURL;
	private String videoURL;
	private String redirectURL;
	private String clickAction;
	/**
	 * Returned by getAverageRating exactly as set, with no rounding and no range check.
	 */
	private double averageRating;
	/**
	 * Kept as text and returned by getDownloadCount unchanged, so any formatting the server
	 * applied is kept.
	 */
	private String numberOfDownloads;
	/**
	 * Stays 0 when never set, so a campaign that lacks it does not count as an app install.
	 */
	private int adType;
	/**
	 * Returned by isAutoRedirect as set; it is false until a setter call changes it.
	 */
	private boolean autoRedirect;
	/**
	 * Name of the reward, shown in the reward-complete message.
	 */
	private String reward;
	/**
	 * URL pinged when the video is shown (getCompleteUrl).
	 */
	private String videoImpression;

	public void setResult(boolean result) {
		this.result = result;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCampaignKey() {
		return key;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getAuthToken() {
		return auth;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDescription() {
		return desc;
	}

	public void setIconImageURL(String iconImageURL) {
		this.iconImageURL = iconImageURL;
	}

	public String getIconUrl() {
		return iconImageURL;
	}

	public void setLandscapeImageURL(String landscapeImageURL) {
		this.landscapeImageURL = landscapeImageURL;
	}

	public String getLandscapeImageUrl() {
		return landscapeImageURL;
	}

	public void setVideoURL(String videoURL) {
		this.videoURL = videoURL;
	}

	public String getVideoUrl() {
		return videoURL;
	}

	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}

	public String getRedirectUrl() {
		return redirectURL;
	}

	public void setClickAction(String clickAction) {
		this.clickAction = clickAction;
	}

	public String getClickAction() {
		return clickAction;
	}

	public void setAverageRating(double averageRating) {
		this.averageRating = averageRating;
	}

	public double getAverageRating() {
		return averageRating;
	}

	public void setNumberOfDownloads(String numberOfDownloads) {
		this.numberOfDownloads = numberOfDownloads;
	}

	public String getDownloadCount() {
		return numberOfDownloads;
	}

	/**
	 * 1 means an app install campaign.
	 */
	public void setAdType(int adType) {
		this.adType = adType;
	}

	public int getAdType() {
		return adType;
	}

	public void setAutoRedirect(boolean autoRedirect) {
		this.autoRedirect = autoRedirect;
	}

	public boolean isAutoRedirect() {
		return autoRedirect;
	}

	public void setReward(String reward) {
		this.reward = reward;
	}

	public String getRewardName() {
		return reward;
	}

	public void setVideoImpression(String videoImpression) {
		this.videoImpression = videoImpression;
	}

	public String getCompleteUrl() {
		return videoImpression;
	}
}
