/*
 * Reads the saved weather off the main thread and turns it into a drawable id in two steps, first
 * getWeatherDesByIndex and then getWeatherIds. onPostExecute then sets that id on the view.
 */
package com.velbebex.moments.home;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.velbebex.moments.util.WeatherUtil;

/**
 * Loads the icon of the saved weather into the home screen's weather ImageView.
 */
public class WeatherIconAsyncTask extends AsyncTask<Void, Void, Integer> {
	private final Context context;
	private final ImageView ivWeather;

	public WeatherIconAsyncTask(Context context, ImageView ivWeather) {
		this.context = context;
		this.ivWeather = ivWeather;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int weatherIndex = WeatherUtil.getWeatherInfo(context)[5];
		return WeatherUtil.getWeatherIds()[WeatherUtil.getWeatherDesByIndex(weatherIndex)];
	}

	@Override
	protected void onPostExecute(Integer resId) {
		// Runs on the main thread, the only place the view may be touched.
		ivWeather.setImageResource(resId);
	}
}
