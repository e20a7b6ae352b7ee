package de.belnefen.android.mandatos.util;

import android.content.Intent;

/**
 * When you get unexpected results back from an Intent you called startActivityForResult.
 * E.g. since the broadcast receiver is too fast you don't need to retrieve its ActivityResult, or it's result
 * will be of another source, like you have forgotten that this method of the Activity is called from a result
 * of somewhere in between an activity's stack.
 */
public class UnknownActivityResult extends RuntimeException {

	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = -1644143791587364206L;
	
	private int mRequestCode;
	private int mResultCode;

	/**
	 * When you didn't expect an Activity
	 * @param requestCode code you used for onActivityResult
	 * @param resultCode result you get in onActivityResult
	 * @param data the Class which you didn't expect, of extended class from Intent
	 */
	public UnknownActivityResult(int requestCode, int resultCode, Class<? extends Intent> data) {
		// A null data class is allowed and is reported as "an unknown source" in the message.
		super("Unknown Activity Result! Result code " + resultCode + ", request code " + requestCode + ", from " 
				+ (data != null ? "Class " + data.getSimpleName() : "an unknown source.")); 
		mRequestCode = requestCode;
		mResultCode = resultCode;
	}

	public int getmRequestCode() {
		return mRequestCode;
	}

	public int getmResultCode() {
		return mResultCode;
	}

}
