/*
 * Pairs a label with the UserSubInfo entry it displays, so both go to a DecodeText task as one
 * object.
 */
package com.elnodex.minytoy.bean;

import android.widget.TextView;

public class TextObject {
	public TextView tv;
	public UserSubInfo mUserSubInfo;
	
	public TextObject(TextView tv, UserSubInfo mUserSubInfo) {
		this.tv = tv;
		this.mUserSubInfo = mUserSubInfo;
	}

	@Override
	public String toString() {
		return "TextObject [tv=" + tv + ", mUserSubInfo=" + mUserSubInfo + "]";
	}
}
