/*
 * Describes one top-level grid entry: the name used to build picture paths, the title shown,
 * whether it is a default item, its sub-entry count and the per-sub-entry list. It is
 * Serializable, and its list holds Serializable UserSubInfo objects.
 */
package com.elnodex.minytoy.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class IconItemInfo implements Serializable {

	private String mRealName;
	private String mTitle;
	private boolean isDefault;
	private int mSubCount; // 目录下面元素个数
	private ArrayList<UserSubInfo> mUserInfo; // 子目录用户命名内容

	/**
	 * Leaves mUserInfo null; the sub-menu adapter fills it with mSubCount blank entries on first
	 * use.
	 */
	public IconItemInfo(String realName, String title, boolean isDefault, int subCount) {
		mRealName = realName;
		mTitle = title;
		this.isDefault = isDefault;
		mSubCount = subCount;
	}

	/**
	 * Leaves mSubCount at 0, so the list size gives the sub-entry count.
	 */
	public IconItemInfo(String realName, String title, boolean isDefault, ArrayList<UserSubInfo> userInfo) {
		mRealName = realName;
		mTitle = title;
		this.isDefault = isDefault;
		mUserInfo = userInfo;
	}

	public int getmSubCount() {
		return mSubCount;
	}

	public void setmSubCount(int mSubCount) {
		this.mSubCount = mSubCount;
	}

	public ArrayList<UserSubInfo> getmUserInfo() {
		return mUserInfo;
	}

	public void setmUserInfo(ArrayList<UserSubInfo> mUserInfo) {
		this.mUserInfo = mUserInfo;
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

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	@Override
	public String toString() {
		return "IconItemInfo [mRealName=" + mRealName + ", mTitle=" + mTitle + ", isDefault=" + isDefault + ", mSubCount=" + mSubCount + ", mUserInfo=" + mUserInfo + "]";
	}

}
