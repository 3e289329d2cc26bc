package com.igaworks.adpopcorn.cores.model;

/**
 * Result of one request made by HttpRequestManager. The body is never null; it is empty when the
 * request failed.
 */
public class NetResponse {

	private boolean installed = false;
	private boolean timedOut = false;
	private String body = "";
	private String passthrough;
	private String extra;

	public NetResponse() {
	}

	/**
	 * Answer of the local installed-package check (request type 3).
	 */
	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public void setTimedOut(boolean timedOut) {
		this.timedOut = timedOut;
	}

	public void setResponseString(String body) {
		this.body = body == null ? "" : body;
	}

	public void setPassthrough(String passthrough) {
		this.passthrough = passthrough;
	}

	/**
	 * Value the requester attached to the request, such as the item key of a reward completion.
	 */
	public void setExtra(String extra) {
		this.extra = extra;
	}

	public boolean isTimeout() {
		return timedOut;
	}

	public String getBody() {
		return body;
	}

	public String getRequestKey() {
		return extra;
	}
}
