package com.igaworks.adpopcorn.cores.common;

/**
 * Error passed to the video ad listeners: 999 terminated or invalid campaign, 2000 already
 * completed, 5005 all loaded videos shown, 9999 unknown, or the server's own result code.
 */
public class APVideoError {

	private int errorCode;
	private String errorMessage;

	public APVideoError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
