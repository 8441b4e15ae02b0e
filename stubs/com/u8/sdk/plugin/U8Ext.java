/*
 * Stand-in for the channel SDK (sign-in and billing), which can not be had here. Written from the
 * calls that com.sg.calnovan makes, with only the members that they use.
 */
package com.u8.sdk.plugin;

import com.u8.sdk.IExt;
import com.u8.sdk.U8SDK;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;

/**
 * Extension methods, each listed as "name=props" with the property bits void 1, async 2, args 4,
 * non-login 8 and login 16.
 */
public class U8Ext
{
	private static final String[] METHODS = {
		"getHttpCookie=0",
		"clearHttpCookie=1",
		"getChannelName=0",
		"startGameRaw=16",
		"stopGameRaw=16",
		"share=22",
	};
	
	private static U8Ext sInstance;
	
	public static synchronized U8Ext getInstance()
	{
		if (sInstance == null)
			sInstance = new U8Ext();
		return sInstance;
	}
	
	public int getMethodProps(String name)
	{
		for (String method : METHODS) {
			if (method.startsWith(name + "="))
				return Integer.parseInt(method.substring(name.length() + 1));
		}
		return -1;
	}
	
	public String[] getAllMethods()
	{
		return METHODS.clone();
	}
	
	public String callMethod(String name)
	{
		return callMethod(name, null, null, new String[0]);
	}
	
	public String callMethod(String name, String... args)
	{
		return callMethod(name, null, null, args);
	}
	
	public String callMethod(String name, IExt.MethodCallback callback, String cookie)
	{
		return callMethod(name, callback, cookie, new String[0]);
	}
	
	/**
	 * The async method share answers through the callback on the main thread, with its arguments
	 * joined by spaces, and returns the cookie that names the call.
	 */
	public String callMethod(final String name, final IExt.MethodCallback callback, String cookie, final String... args)
	{
		CookieManager cookies = (CookieManager)CookieHandler.getDefault();
		if (name.equals("getHttpCookie")) {
			StringBuilder sb = new StringBuilder();
			for (HttpCookie c : cookies.getCookieStore().getCookies())
				sb.append(sb.length() > 0 ? "; " : "").append(c.getName()).append('=').append(c.getValue());
			return sb.length() > 0 ? sb.toString() : null;
		} else if (name.equals("clearHttpCookie")) {
			cookies.getCookieStore().removeAll();
		} else if (name.equals("getChannelName")) {
			return U8SDK.getInstance().getSDKParams().getString("U8_CHANNEL_NAME");
		} else if (name.equals("startGameRaw") || name.equals("stopGameRaw")) {
			return "1";
		} else if (name.equals("share")) {
			U8SDK.getInstance().runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					callback.callback(name, 0, String.join(" ", args));
				}
			});
			return cookie;
		}
		return null;
	}
}
