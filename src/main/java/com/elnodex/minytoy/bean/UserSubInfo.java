/*
 * Holds one sub-menu entry: its picture file name, its user-given title, and whether the user
 * changed it. The sub-menu adapter creates blank entries with empty strings and false, fills
 * mRealName in getView, and treats an empty title as not yet named.
 */
package com.elnodex.minytoy.bean;

import java.io.Serializable;

public class UserSubInfo implements Serializable {
	
	private String mRealName; // 默认图案文件名
	private String mTitle; // 用户命名
	private boolean isUser = false; // 用户是否修改过

	public UserSubInfo(String realName, String title, boolean isUser) {
		mRealName = realName;
		mTitle = title;
		this.isUser = isUser;
	}
	

	public String getmRealName() {
		return mRealName;
	}

	public void setmRealName(String mRealName) {
		this.mRealName = mRealName;
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public boolean isUser() {
		return isUser;
	}

	public void setUser(boolean isUser) {
		this.isUser = isUser;
	}


	@Override
	public String toString() {
		return "UserSubInfo [mRealName=" + mRealName + ", mTitle=" + mTitle + ", isUser=" + isUser + "]";
	}
}
