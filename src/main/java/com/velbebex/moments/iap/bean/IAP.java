/*
 * Holds one entry of the server's pack list, built by ThemeDownloadService.toIAP from a JSON item
 * and never changed afterwards; getIAPGetInfo copies its fields into a DownloadIAP row.
 */
package com.velbebex.moments.iap.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One pack in the server's list of packs to download.
 */
public class IAP implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String iapID;
	private String iconUrl;
	private String name;
	/**
	 * The price as the server's string; toIAP sets "0" when the item has none.
	 */
	private String price;
	/**
	 * 0 when the item has no size, since toIAP reads it with optLong.
	 */
	private long size;
	private int isOwn;
	private String version;
	/**
	 * Preview image addresses; empty, not null, when the item lists none.
	 */
	private List<String> showPageImgUrlList;
	private String url;

	/**
	 * @param size the pack's zip in bytes
	 * @param isOwn 1 when the user has bought it
	 */
	public IAP(int id, String iapID, String iconUrl, String name, String price, long size, int isOwn,
			String version, List<String> showPageImgUrlList, String url) {
		this.id = id;
		this.iapID = iapID;
		this.iconUrl = iconUrl;
		this.name = name;
		this.price = price;
		this.size = size;
		this.isOwn = isOwn;
		this.version = version;
		this.showPageImgUrlList = showPageImgUrlList;
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public String getIapID() {
		return iapID;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}

	public long getSize() {
		return size;
	}

	public int getIsOwn() {
		return isOwn;
	}

	public String getVersion() {
		return version;
	}

	public List<String> getShowPageImgUrlList() {
		return showPageImgUrlList;
	}

	public String getUrl() {
		return url;
	}
}
