/*
 * Mutable bean for the day's forecast as three strings. The temperatures are kept as text, not
 * numbers, so any parsing or unit handling is left to whoever reads them.
 */
package com.velbebex.moments.home;

/**
 * The day's forecast from the weather feed: the low and high temperatures and the status text
 * ("Sunny") that the weather text service is asked about.
 */
public class WeatherInfo {
	private String minTemp;
	private String maxTemp;
	private String status;

	public String getMinTemp() {
		return minTemp;
	}

	public void setMinTemp(String minTemp) {
		this.minTemp = minTemp;
	}

	public String getMaxTemp() {
		return maxTemp;
	}

	public void setMaxTemp(String maxTemp) {
		this.maxTemp = maxTemp;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
