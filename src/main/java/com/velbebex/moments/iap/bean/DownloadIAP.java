/*
 * Holds one pack's data as a row of the pack lists. The server's fields are fixed once built,
 * while type, progress and url have setters, so a screen can move the row between states and
 * record its download address. Rows are Java-serialized into saved lists, so what a field holds
 * must stay readable by copies saved earlier.
 */
package com.velbebex.moments.iap.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One pack as the pack screens list it: the server's item plus its row state (type, download
 * progress). Serializable, as it is passed in an Intent and saved in the "my packs" lists.
 */
public class DownloadIAP implements Serializable {
	/**
	 * Fixed at 1, so saved copies keep loading after compatible field changes; changing a field's
	 * meaning in place would misread them.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String iapID;
	private String icon;
	private String description;
	private int type;
	private String price;
	private long size;
	/**
	 * Download progress measured against max; rows built from the owned list start at 0 of 100.
	 */
	private int progress;
	private int max;
	/**
	 * 1 when the user has bought the pack, as the server's is_own gives it.
	 */
	private int isOwn;
	private String version;
	/**
	 * Preview image addresses; the list passed in is kept as it is, not copied.
	 */
	private List<String> showPageUrlList;
	private String url;

	/**
	 * @param description the pack's name
	 * @param type the row's state code (111 listed, 444 downloading, 333 downloaded ...)
	 * @param size the pack's zip in bytes
	 */
	public DownloadIAP(int id, String iapID, String icon, String description, int type,
			String price, long size, int progress, int max, int isOwn, String version,
			List<String> showPageUrlList, String url) {
		this.id = id;
		this.iapID = iapID;
		this.icon = icon;
		this.description = description;
		this.type = type;
		this.price = price;
		this.size = size;
		this.progress = progress;
		this.max = max;
		this.isOwn = isOwn;
		this.version = version;
		this.showPageUrlList = showPageUrlList;
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public String getIapID() {
		return iapID;
	}

	public String getIcon() {
		return icon;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPrice() {
		return price;
	}

	public long getSize() {
		return size;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getMax() {
		return max;
	}

	public int getIsOwn() {
		return isOwn;
	}

	public String getVersion() {
		return version;
	}

	public List<String> getShowPageUrlList() {
		return showPageUrlList;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
