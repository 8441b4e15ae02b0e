/*
 * Stand-in for the channel SDK (sign-in and billing), which can not be had here. Written from the
 * calls that com.sg.calnovan makes, with only the members that they use.
 */
package com.u8.sdk.plugin;

import com.u8.sdk.IU8SDKListener;
import com.u8.sdk.SDKParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.impl.SimpleDefaultUser;
import com.u8.sdk.verify.UToken;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Signs in the test account of developer_config.properties. The parameters are read at each call,
 * so edits to them take effect at once.
 */
public class U8User
{
	private static U8User sInstance;
	
	private Object userPlugin = new SimpleDefaultUser();
	
	public static synchronized U8User getInstance()
	{
		if (sInstance == null)
			sInstance = new U8User();
		return sInstance;
	}
	
	public void login()
	{
		signIn(UUID.randomUUID().toString());
	}
	
	public void recover(String recoverToken)
	{
		signIn(recoverToken);
	}
	
	private void signIn(final String recoverToken)
	{
		final U8SDK sdk = U8SDK.getInstance();
		sdk.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				IU8SDKListener listener = sdk.getSDKListener();
				SDKParams params = sdk.getSDKParams();
				JSONObject result = new JSONObject();
				try {
					result.put("uid", params.getString("U8_TEST_SDK_USER_ID"));
					result.put("appId", params.getString("U8_APPID"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				listener.onResult(4, "login success");
				listener.onLoginResult(result.toString(), recoverToken);
				if (sdk.isAuth()) {
					listener.onAuthResult(new UToken(params.getString("U8_TEST_USER_ID"), params.getString("U8_TEST_SDK_USER_ID"),
							params.getString("U8_TEST_USERNAME"), params.getString("U8_TEST_SDK_USERNAME"), UUID.randomUUID().toString(), result.toString()));
				}
			}
		});
	}
	
	public void logout()
	{
		final U8SDK sdk = U8SDK.getInstance();
		sdk.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				sdk.getSDKListener().onLogout();
			}
		});
	}
	
	public void exit()
	{
		U8SDK.getInstance().getContext().finish();
	}
	
	public boolean isSupport(String name)
	{
		return "recover".equals(name) || "logout".equals(name) || "exit".equals(name);
	}
	
	/**
	 * A JSON object gives its entries; anything else an empty map.
	 */
	public Map<String, String> loginResultToMap(String result)
	{
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(result);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, json.getString(key));
			}
		} catch (Exception e) {
			map.clear();
		}
		return map;
	}
	
	public void updateParams()
	{
		// Nothing is cached: every sign-in reads the parameters afresh.
	}
}
