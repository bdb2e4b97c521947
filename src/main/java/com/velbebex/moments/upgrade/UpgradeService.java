package com.velbebex.moments.upgrade;

/**
 * Moves the app's data from one database version to another.
 */
public interface UpgradeService {

	/**
	 * @return true once the data is in newVersion; false when it stays as it was
	 */
	boolean upgradeAPP(int oldVersion, int newVersion);
}
