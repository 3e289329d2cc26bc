/*
 * Stand-in for the IGAWorks common (adbrix analytics) framework: its callback to the ad SDK when
 * the app's user id (usn) is set.
 */
package com.igaworks.interfaces;

public interface ICommonAPCallbackListener {
	void OnCommonSetUsn(String usn);
}
