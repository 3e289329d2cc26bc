/*
 * Stand-in for the IGAWorks common (adbrix analytics) framework: hands out the one stand-in
 * framework object.
 */
package com.igaworks.impl;

public class CommonFrameworkFactory {

	private static CommonFrameworkImpl framework;

	public static synchronized CommonFrameworkImpl getCommonFramework() {
		if (framework == null)
			framework = new CommonFrameworkImpl();
		return framework;
	}
}
