/*
 * Callback that AppUpgradeService's binder calls, from its worker thread, when a newer version
 * exists.
 */
package com.velbebex.moments.home;

public interface OnAppUpgradeListener {

	public void showAppUpgradeRem(boolean isUpgradeApp);
	
}
