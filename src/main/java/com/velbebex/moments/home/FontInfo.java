/*
 * Holds one font's display name and path string; both are set only by the constructor, and there
 * are no setters, so they never change.
 */
package com.velbebex.moments.home;

/**
 * One font the diary can use: its display name and its "mode|path" (see FontUtil).
 */
public class FontInfo {
	private String name;
	private String path;

	public FontInfo(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
