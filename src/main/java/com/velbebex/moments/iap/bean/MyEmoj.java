/*
 * Pairs a pack row with its images and a selection code, so one object per owned pack can be saved
 * and restored.
 */
package com.velbebex.moments.iap.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A pack the user has: the pack, its images, and whether all, none or some of them are chosen
 * (234 all, 345 none, 456 some).
 */
public class MyEmoj implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * One of 234, 345 or 456; the setter does not check it against the images' own flags, so
	 * callers keep the two in step.
	 */
	private int isAllSelect;
	private DownloadIAP iap;
	private List<SingleEmoj> emojList;

	public MyEmoj(int isAllSelect, DownloadIAP iap, List<SingleEmoj> emojList) {
		this.isAllSelect = isAllSelect;
		this.iap = iap;
		this.emojList = emojList;
	}

	public int getIsAllSelect() {
		return isAllSelect;
	}

	public void setIsAllSelect(int isAllSelect) {
		this.isAllSelect = isAllSelect;
	}

	public DownloadIAP getIap() {
		return iap;
	}

	public List<SingleEmoj> getEmojList() {
		return emojList;
	}

	/**
	 * Replaces the list reference only; isAllSelect keeps its old value.
	 */
	public void setEmojList(List<SingleEmoj> emojList) {
		this.emojList = emojList;
	}
}
