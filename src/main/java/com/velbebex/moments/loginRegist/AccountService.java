/*
 * Declares the account operations the app calls: registration, email verification, password reset
 * and change, login by password or refresh token, user info, VIP upgrade and app version lookup.
 * Each takes a Context and returns a response object, and AccountServiceImpl signs each call
 * before passing it on.
 */
package com.velbebex.moments.loginRegist;

import android.content.Context;

import com.velbebex.moments.account.ResponseInfo;
import com.velbebex.moments.account.ResponseLoginInfo;

public interface AccountService {
	public abstract ResponseInfo registNewUser(Context context, String userName,String password, String language);
	public abstract ResponseInfo verifyEmail(Context context,String userName,int type);
	public abstract ResponseInfo sendResetPasswordRequest(Context context, String userName,String language);
	public abstract ResponseLoginInfo verifyUser(Context context, String grantType, String userName,String password,String refreshToken);
	public abstract ResponseInfo changePassword(Context context,String accessToken, String oldPwd, String passwrod);
	public abstract ResponseUserInfo getUserInfo(Context context, String accessToken);
	public abstract ResponseUpgradeInfo upgradeVIP(Context context, String accessToken,String month);
	//update check
	public abstract ResponseAppVersion getAPPVersionInfo(Context context, String language,String device);
	
	/**
	 * These are device codes, and AccountServiceImpl signs and sends DEVICE_ANDROID in every
	 * version request.
	 */
	public static final String DEVICE_ANDROID = "2";
	public static final String DEVICE_IPHONE = "1";
	

}
