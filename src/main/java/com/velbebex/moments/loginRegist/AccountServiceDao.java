/*
 * Declares the transport layer behind AccountService, with one send method per account operation.
 * Each returns the same response type as its AccountService counterpart. AccountServiceImpl
 * computes clientId, sign, timeStamp and nonce and passes them as the four arguments after
 * Context. The plain field values that went into the sign follow them.
 */
package com.velbebex.moments.loginRegist;

import android.content.Context;

import com.velbebex.moments.account.ResponseInfo;
import com.velbebex.moments.account.ResponseLoginInfo;

public interface AccountServiceDao {
	/**
	 * The sign covers these exact field values, so sending any of them altered breaks the match
	 * with what was signed.
	 */
	public abstract ResponseInfo sendRegistNewUserRequest(Context context,String clientId,String sign,String timeStamp,String nonce,String userName,String password,String language);
	public abstract ResponseInfo sendVerifyEmailRequest(Context context,String clientId,String sign,String timeStamp,String nonce,String userName,int type);
	public abstract ResponseInfo sendResetPasswordRequest(Context context,String clientId,String sign,String timeStamp,String nonce,String email,String language);
	public abstract ResponseLoginInfo sendVerifyUserRequest(Context context,String clientId,String sign,String timeStamp,String nonce,String grantType,String userName,String password,String refreshToken);
	public abstract ResponseInfo sendChangePasswordRequest(Context context,String clientId,String sign,String timeStamp,String nonce,String accessToken, String oldPwd, String password);
	public abstract ResponseUserInfo sendGetUserInfoRequest(Context context,String clientId,String sign,String timeStamp,String nonce,String accessToken);
	public abstract ResponseUpgradeInfo sendUpgradeVIPRequest(Context context,String clientId,String sign,String timeStamp,String nonce,String accessToken,String month);
	//update check
	public abstract ResponseAppVersion sendGetAPPVersionInfoRequest(Context context,String clientId,String sign,String timeStamp,String nonce,String language,String device);
}
