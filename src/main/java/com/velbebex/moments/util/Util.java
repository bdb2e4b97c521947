/*
 * Gathers unrelated helpers. One instance method reads a boolean preference through the stored
 * Context. The static methods release drawables in a view tree, report device memory in megabytes,
 * and kill other apps' background processes. The static methods take their Context on each call
 * and share no state with instances.
 */
package com.velbebex.moments.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.List;

/**
 * 通用工具类: preferences, memory and view clean-up.
 */
public class Util {

	/**
	 * This Context is first used when getBoolean runs, not when the Util is built.
	 */
	private final Context context;

	private Util(Context context) {
		this.context = context;
	}

	/**
	 * Keeps only the reference: BaseActivity calls this from a field initializer, before the
	 * activity has a base context.
	 */
	public static Util getInstance(Context context) {
		return new Util(context);
	}

	/**
	 * @return the boolean saved under key in the private preference file, false when unset
	 */
	public boolean getBoolean(String prefsFile, String key) {
		return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getBoolean(key, false);
	}

	/**
	 * 释放View树中的图片资源
	 */
	public static void unbindDrawables(View view) {
		// A null view, including a missing child, simply ends this branch of the recursion.
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		if (background != null) {
			// Clearing the callback detaches the drawable from the view, so the drawable no longer
			// keeps a reference to the view for redraws.
			background.setCallback(null);
		}
		if (view instanceof ImageView) {
			Drawable drawable = ((ImageView) view).getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are unbound depth first, before this group removes them.
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			// AdapterView throws UnsupportedOperationException from removeAllViews, so its
			// children are unbound but left attached.
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	/**
	 * @return the device's memory in MB
	 */
	public static int getTotalMemory(Context context) {
		// Bytes are divided by 1024 * 1024, so 3,221,225,472 bytes gives 3072. A remainder is
		// dropped, so the result rounds down.
		return (int) (getMemoryInfo(context).totalMem / (1024 * 1024));
	}

	/**
	 * @return the memory still free in MB
	 */
	public static int getAvailMemory(Context context) {
		return (int) (getMemoryInfo(context).availMem / (1024 * 1024));
	}

	/**
	 * 关闭后台的其他应用，为日记页面腾出内存
	 */
	public static void closeOtherApp(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		// getRunningAppProcesses may return null, and then nothing is killed.
		if (processes == null) {
			return;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Larger importance values mean less important processes, so only processes ranked
			// below services are chosen. killBackgroundProcesses needs the
			// KILL_BACKGROUND_PROCESSES permission.
			if (process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
					&& process.pkgList != null) {
				for (String pkg : process.pkgList) {
					// The app's own package is never passed to killBackgroundProcesses.
					if (!pkg.equals(context.getPackageName())) {
						manager.killBackgroundProcesses(pkg);
					}
				}
			}
		}
	}

	private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(info);
		return info;
	}
}
