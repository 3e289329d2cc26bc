package com.igaworks.dao;

import android.content.Context;

/**
 * Request signatures the SDK keeps in its own preference file.
 */
public class IgawSignatureManager {

	/**
	 * Clears the stored signatures; the server asks for this with ResetSgn in the offerwall answer.
	 */
	public static void resetSgn(Context context) {
		context.getSharedPreferences("igaw_signature", Context.MODE_PRIVATE).edit().clear().commit();
	}
}
