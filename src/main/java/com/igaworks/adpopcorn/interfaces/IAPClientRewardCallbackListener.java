package com.igaworks.adpopcorn.interfaces;

import com.igaworks.adpopcorn.cores.model.APClientRewardItem;

/**
 * Results of client reward mode: the pending items to grant, and the answer to each confirmation.
 */
public interface IAPClientRewardCallbackListener {
	void onGetRewardInfo(boolean isSuccess, String message, APClientRewardItem[] itemList);

	void onDidGiveRewardItemResult(boolean isSuccess, String message, int resultCode, String authKey);
}
