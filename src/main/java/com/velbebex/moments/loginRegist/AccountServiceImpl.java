/*
 * Builds signed account requests and hands each one to a new AccountServiceDaoImpl. Every method
 * follows the same steps: read the client id string resource, take the current time in whole
 * seconds, and draw a small random nonce. It then joins the request's fields as key=value pairs
 * with "&" in alphabetical key order, appends the client secret resource last, and passes that
 * string to Md5Util. The resulting sign travels with the client id, timestamp, nonce and plain
 * field values to the matching DAO method, whose result is returned unchanged. No state is kept
 * between calls.
 */
package com.velbebex.moments.loginRegist;

import android.content.Context;

import com.velbebex.moments.R;
import com.velbebex.moments.account.ResponseInfo;
import com.velbebex.moments.account.ResponseLoginInfo;
import com.velbebex.moments.util.Md5Util;

import java.util.Calendar;
import java.util.Random;

public class AccountServiceImpl implements AccountService {
	
	@Override
	public ResponseInfo registNewUser(Context context,String userName, String password, String language) {
		// A fresh DAO is built on each call, so the methods share nothing and may be called in any
		// order.
		AccountServiceDao asd = new AccountServiceDaoImpl();
		String clientId = context.getString(R.string.velbebex_client_id);
		// Dividing milliseconds by 1000 truncates to whole seconds, so 1700000000999 ms becomes
		// "1700000000". This one string goes into both the signed text and the request, so they
		// always agree.
		String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);
		Random random = new Random();
		// nextInt(455) yields 0 to 454, so the nonce is always a three-digit value from 100 to
		// 554. A new Random is created on every call.
		int num = random.nextInt(455)+100; 
		String nonce = String.valueOf(num);
		
		StringBuilder builder = new StringBuilder();
		// Keys are appended in alphabetical order, and the secret follows the last "&" with no
		// key, as in "client_id=C&language=en&nonce=123&password=P&timestamp=T&username=U&SECRET".
		// Values are appended raw, without URL encoding, and a null value appends the text "null".
		builder.append("client_id=").append(clientId).append("&")
		       .append("language=").append(language).append("&")
		       .append("nonce=").append(nonce).append("&")
		       .append("password=").append(password).append("&")
		       .append("timestamp=").append(timeStamp).append("&")
		       .append("username=").append(userName).append("&")
		       .append(context.getString(R.string.velbebex_client_sercert));
		
		// The joined string, secret included, goes to Md5Util with the algorithm name "MD5".
		// Changing any key, value or their order changes the sign.
		String sign = Md5Util.getMd5ForString(builder.toString(), "MD5");
		
		// The plain password and other field values go to the DAO alongside the sign, but the
		// secret itself is not passed on.
		return asd.sendRegistNewUserRequest(context, clientId, sign, timeStamp, nonce, userName,password,language);
	}

	@Override
	public ResponseInfo verifyEmail(Context context,String userName,int type) {
		AccountServiceDao asd = new AccountServiceDaoImpl();
		
		String clientId = context.getString(R.string.velbebex_client_id);
		String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);
		Random random = new Random();
		int num = random.nextInt(455)+100; 
		String nonce = String.valueOf(num);
		
		StringBuilder builder = new StringBuilder();
		// The int type is appended as decimal text, and its key sorts between timestamp and
		// username.
		builder.append("client_id=").append(clientId).append("&")
		       .append("nonce=").append(nonce).append("&")
		       .append("timestamp=").append(timeStamp).append("&")
		       .append("type=").append(type).append("&")
		       .append("username=").append(userName).append("&")
		       .append(context.getString(R.string.velbebex_client_sercert));
		
		String sign = Md5Util.getMd5ForString(builder.toString(), "MD5");
		return asd.sendVerifyEmailRequest(context, clientId, sign, timeStamp, nonce, userName,type);
	}

	@Override
	public ResponseInfo sendResetPasswordRequest(Context context, String userName,String language) {
		AccountServiceDao asd = new AccountServiceDaoImpl();
		String clientId = context.getString(R.string.velbebex_client_id);
		String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);
		Random random = new Random();
		int num = random.nextInt(455)+100; 
		String nonce = String.valueOf(num);
		
		StringBuilder builder = new StringBuilder();
		// The layout matches registration minus the password pair, and userName is handed to the
		// DAO's email parameter.
		builder.append("client_id=").append(clientId).append("&")
		       .append("language=").append(language).append("&")
		       .append("nonce=").append(nonce).append("&")
		       .append("timestamp=").append(timeStamp).append("&")
		       .append("username=").append(userName).append("&")
		       .append(context.getString(R.string.velbebex_client_sercert));
		
		String sign = Md5Util.getMd5ForString(builder.toString(), "MD5");
		return asd.sendResetPasswordRequest(context, clientId, sign, timeStamp, nonce, userName,language);
	}


	@Override
	public ResponseInfo changePassword(Context context,String accessToken, String oldPwd, String password) {
		AccountServiceDao asd = new AccountServiceDaoImpl();
		String clientId = context.getString(R.string.velbebex_client_id);
		String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);
		Random random = new Random();
		int num = random.nextInt(455)+100; 
		String nonce = String.valueOf(num);
		
		StringBuilder builder = new StringBuilder();
		// The signed keys run new_password, nonce, old_password in alphabetical order, and the
		// accessToken value is signed under the username key.
		builder.append("client_id=").append(clientId).append("&")
		       .append("new_password=").append(password).append("&")
		       .append("nonce=").append(nonce).append("&")
		       .append("old_password=").append(oldPwd).append("&")
		       .append("timestamp=").append(timeStamp).append("&")
		       .append("username=").append(accessToken).append("&")
		       .append(context.getString(R.string.velbebex_client_sercert));
		
		String sign = Md5Util.getMd5ForString(builder.toString(), "MD5");
		return asd.sendChangePasswordRequest(context, clientId, sign, timeStamp, nonce, accessToken,oldPwd,password);
	}

	@Override
	public ResponseLoginInfo verifyUser(Context context, String grantType,String userName,
			String password,String refreshToken) {
		AccountServiceDao asd = new AccountServiceDaoImpl();
		String clientId = context.getString(R.string.velbebex_client_id);
		String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);
		Random random = new Random();
		int num = random.nextInt(455)+100; 
		String nonce = String.valueOf(num);
		
		StringBuilder builder = new StringBuilder();
		// grantType, compared ignoring case, decides which fields are signed: "password" signs
		// username and password, and "refresh_token" signs refresh_token instead. A null grantType
		// throws NullPointerException here, and any other value leaves the builder empty before
		// signing.
		if(grantType.equalsIgnoreCase("password")){
			builder.append("client_id=").append(clientId).append("&")
					       .append("grant_type=").append(grantType).append("&")
					       .append("nonce=").append(nonce).append("&")
					       .append("password=").append(password).append("&")
					       .append("timestamp=").append(timeStamp).append("&")
					       .append("username=").append(userName).append("&")
					       .append(context.getString(R.string.velbebex_client_sercert));
		}else if(grantType.equalsIgnoreCase("refresh_token")){
			// No username or password pair is signed for a refresh, though the DAO still receives
			// userName and password.
			builder.append("client_id=").append(clientId).append("&")
		       .append("grant_type=").append(grantType).append("&")
		       .append("nonce=").append(nonce).append("&")
		       .append("refresh_token=").append(refreshToken).append("&")
		       .append("timestamp=").append(timeStamp).append("&")
		       .append(context.getString(R.string.velbebex_client_sercert));
		}
		String sign = Md5Util.getMd5ForString(builder.toString(), "MD5");
		
		// Every credential argument is forwarded to the DAO, whatever the grant type.
		return asd.sendVerifyUserRequest(context, clientId, sign, timeStamp, nonce, grantType,userName,password,refreshToken);
	}

	@Override
	public ResponseUserInfo getUserInfo(Context context,String accessToken) {
		AccountServiceDao asd = new AccountServiceDaoImpl();
		
		String clientId = context.getString(R.string.velbebex_client_id);
		String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);
		Random random = new Random();
		int num = random.nextInt(455)+100; 
		String nonce = String.valueOf(num);
		
		StringBuilder builder = new StringBuilder();
		// access_token sorts before client_id, so it leads the signed string here.
		builder.append("access_token=").append(accessToken).append("&")
		       .append("client_id=").append(clientId).append("&")
		       .append("nonce=").append(nonce).append("&")
		       .append("timestamp=").append(timeStamp).append("&")
		       .append(context.getString(R.string.velbebex_client_sercert));
		
		String sign = Md5Util.getMd5ForString(builder.toString(), "MD5");
		return asd.sendGetUserInfoRequest(context, clientId, sign, timeStamp, nonce, accessToken);
	}

	@Override
	public ResponseUpgradeInfo upgradeVIP(Context context, String accessToken,
			String month) {
		AccountServiceDao asd = new AccountServiceDaoImpl();
		String clientId = context.getString(R.string.velbebex_client_id);
		String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);
		Random random = new Random();
		int num = random.nextInt(455)+100; 
		String nonce = String.valueOf(num);
		
		StringBuilder builder = new StringBuilder();
		// month is signed between client_id and nonce exactly as passed, with no check of its
		// format.
		builder.append("access_token=").append(accessToken).append("&")
		       .append("client_id=").append(clientId).append("&")
		       .append("month=").append(month).append("&")
		       .append("nonce=").append(nonce).append("&")
		       .append("timestamp=").append(timeStamp).append("&")
		       .append(context.getString(R.string.velbebex_client_sercert));
		
		String sign = Md5Util.getMd5ForString(builder.toString(), "MD5");
		return asd.sendUpgradeVIPRequest(context, clientId, sign, timeStamp, nonce, accessToken, month);
	}

	@Override
	public ResponseAppVersion getAPPVersionInfo(Context context,
			String language, String device) {
		// The value signed and sent as device is always DEVICE_ANDROID, "2", whatever is passed in
		// as device.
		String deviceType = AccountService.DEVICE_ANDROID;
		AccountServiceDao asd = new AccountServiceDaoImpl();
		String clientId = context.getString(R.string.velbebex_client_id);
		String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);
		Random random = new Random();
		int num = random.nextInt(455)+100; 
		String nonce = String.valueOf(num);
		
		StringBuilder builder = new StringBuilder();
		// This request signs the language under the key "lang", sorted between device and nonce.
		builder.append("client_id=").append(clientId).append("&")
		       .append("device=").append(deviceType).append("&")
		       .append("lang=").append(language).append("&")
		       .append("nonce=").append(nonce).append("&")
		       .append("timestamp=").append(timeStamp).append("&")
		       .append(context.getString(R.string.velbebex_client_sercert));
		
		String sign = Md5Util.getMd5ForString(builder.toString(), "MD5");
		// The DAO receives deviceType, which matches the signed value.
		return asd.sendGetAPPVersionInfoRequest(context, clientId, sign, timeStamp, nonce,language,deviceType);
	}

}
