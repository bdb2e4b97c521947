/*
 * Mutable bean for the weather text service's reply: four independent string fields, each null
 * until its setter runs. Nothing checks or links them, so a caller may fill any subset.
 */
package com.velbebex.moments.home;

/**
 * The weather text service's answer: the weather's name, its icon name (see WeatherUtil), and the
 * two lines of text the home page shows.
 */
public class ServerWeatherInfo {
	private String weather;
	private String icon;
	private String weatherText;
	private String footer;

	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getWeatherText() {
		return weatherText;
	}

	public void setWeatherText(String weatherText) {
		this.weatherText = weatherText;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}
}
