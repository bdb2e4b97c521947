/*
 * Holds one image's path and its chosen flag; only the flag can change, so a pack's image list can
 * be toggled in place and saved with it.
 */
package com.velbebex.moments.iap.bean;

import java.io.Serializable;

/**
 * One image of a pack the user has: its file path, and whether it is chosen for the diary.
 */
public class SingleEmoj implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private boolean select;

	public SingleEmoj(String name, boolean select) {
		this.name = name;
		this.select = select;
	}

	public String getName() {
		return name;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
