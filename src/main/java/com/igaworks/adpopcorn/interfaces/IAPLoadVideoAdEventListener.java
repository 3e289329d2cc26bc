package com.igaworks.adpopcorn.interfaces;

import com.igaworks.adpopcorn.cores.common.APVideoError;

/**
 * Told when a video ad is ready to show, or why none is.
 */
public interface IAPLoadVideoAdEventListener {
	void OnLoadVideoAdSuccess();

	void OnLoadVideoAdFailure(APVideoError error);
}
