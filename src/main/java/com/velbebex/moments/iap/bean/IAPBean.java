/*
 * Groups a saved pack list with its type and version into one serializable object; it has no
 * getters, so its fields are read back through deserialization.
 */
package com.velbebex.moments.iap.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A list of packs saved together, with its type and version. ThemeHelper.saveThemeInfo writes it
 * whole, serialized.
 */
public class IAPBean implements Serializable {
	/**
	 * Fixed so copies saved earlier still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private int type;
	private List<DownloadIAP> iapList;
	private String version;

	public IAPBean(int type, List<DownloadIAP> iapList, String version) {
		this.type = type;
		this.iapList = iapList;
		this.version = version;
	}
}
