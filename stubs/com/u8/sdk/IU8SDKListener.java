/*
 * Stand-in for the channel SDK (sign-in and billing), which can not be had here. Written from the
 * calls that com.sg.calnovan makes, with only the members that they use.
 */
package com.u8.sdk;

import com.u8.sdk.verify.UToken;

public interface IU8SDKListener
{
	public void onInitResult(InitResult result);
	public void onResult(int code, String msg);
	public void onLoginResult(String result, String recoverToken);
	public void onPayResult(PayResult result);
	public void onAuthResult(UToken token);
	public void onLogout();
	public void onSwitchAccount();
	public void onSwitchAccount(String accountName);
}
