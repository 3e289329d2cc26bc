package com.igaworks.adpopcorn.interfaces;

import com.igaworks.adpopcorn.cores.common.APVideoError;

/**
 * Told when a video ad is shown, fails to show, or is closed.
 */
public interface IAPShowVideoAdEventListener {
	void OnShowVideoAdSuccess();

	void OnShowVideoAdFailure(APVideoError error);

	void OnVideoAdClose();
}
