package com.igaworks.adpopcorn.cores.model;

/**
 * A reward the app grants itself (client reward mode). After granting it, the app confirms it
 * with AppConfig.didGiveRewardItem(getItemKey()).
 */
public class APClientRewardItem {

	private String itemKey;
	private String itemName;
	private int quantity;

	public APClientRewardItem(String itemKey, String itemName, int quantity) {
		this.itemKey = itemKey;
		this.itemName = itemName;
		this.quantity = quantity;
	}

	public String getItemKey() {
		return itemKey;
	}

	public String getItemName() {
		return itemName;
	}

	public int getQuantity() {
		return quantity;
	}
}
