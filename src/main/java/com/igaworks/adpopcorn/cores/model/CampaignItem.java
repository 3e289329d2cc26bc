package com.igaworks.adpopcorn.cores.model;

/**
 * One inquiry category of the CS dialog. Type codes: 1 email form, 2 name, phone and email form,
 * 3 open the source URL, 4 send an email to the source address.
 */
public class CampaignItem {

	private String auth;
	private String csSource;
	private String title;
	private int typeCode;

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getAuth() {
		return auth;
	}

	public void setCsSource(String csSource) {
		this.csSource = csSource;
	}

	public String getCsSource() {
		return csSource;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTypeCode(int typeCode) {
		this.typeCode = typeCode;
	}

	public int getTypeCode() {
		return typeCode;
	}
}
