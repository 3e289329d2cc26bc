/*
 * Holds one offerwall offer as a plain bag of values. Each setter stores its argument unchanged,
 * and six getters return fields under names of their own: getImageUrl gives iconImgURL,
 * getSubTitle gives reward, getType gives partiTypeCode, getAdKey gives key and getLabelType gives
 * badgeTypeCode. Nothing is checked or copied, so an unset string reads back as null and an unset
 * number as 0.
 */
package com.igaworks.adpopcorn.cores.model;

/**
 * One offer of the offerwall as CampaignParser reads it; OfferCardView draws it.
 */
public class AdItem {

	private String iconImgURL;
	private String key;
	private String packageName;
	/**
	 * Read through getType. TextStyler.getTypeColor and getTypeLabel switch on it, and any code
	 * other than 16, 10, 7, 23 and 25, the default 0 included, falls to their install case.
	 */
	private int partiTypeCode;
	/**
	 * Kept as text rather than a number, so whatever the server sent is shown in the pill as it
	 * stands.
	 */
	private String reward;
	private String title;
	private String scheduleTime;
	private int scheduleTypeCode;
	private boolean scheduled;
	private String auth;
	private String desc;
	private boolean choiceOffer;
	/**
	 * Stays 0 when never set, which matches none of the badge codes 1 to 3.
	 */
	private int badgeTypeCode;
	private boolean overseaOffer;
	private boolean specialOffer;
	private String specialOfferImgURL;
	private String rewardCondition;
	private boolean useRedirectURL;
	private String redirectURL;

	public void setIconImgURL(String iconImgURL) {
		this.iconImgURL = iconImgURL;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setPartiTypeCode(int partiTypeCode) {
		this.partiTypeCode = partiTypeCode;
	}

	public void setReward(String reward) {
		this.reward = reward;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setScheduleTime(String scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public void setScheduleTypeCode(int scheduleTypeCode) {
		this.scheduleTypeCode = scheduleTypeCode;
	}

	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setChoiceOffer(boolean choiceOffer) {
		this.choiceOffer = choiceOffer;
	}

	public void setBadgeTypeCode(int badgeTypeCode) {
		this.badgeTypeCode = badgeTypeCode;
	}

	public void setOverseaOffer(boolean overseaOffer) {
		this.overseaOffer = overseaOffer;
	}

	public void setSpecialOffer(boolean specialOffer) {
		this.specialOffer = specialOffer;
	}

	public void setSpecialOfferImgURL(String specialOfferImgURL) {
		this.specialOfferImgURL = specialOfferImgURL;
	}

	public void setRewardCondition(String rewardCondition) {
		this.rewardCondition = rewardCondition;
	}

	public void setUseRedirectURL(boolean useRedirectURL) {
		this.useRedirectURL = useRedirectURL;
	}

	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}

	public String getImageUrl() {
		return iconImgURL;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The reward text, shown in the card's pill.
	 */
	public String getSubTitle() {
		return reward;
	}

	/**
	 * The participation type code (PartiTypeCode).
	 */
	public int getType() {
		return partiTypeCode;
	}

	public String getAdKey() {
		return key;
	}

	/**
	 * Badge of the card: 1 new, 2 hot, 3 end.
	 */
	public int getLabelType() {
		return badgeTypeCode;
	}
}
