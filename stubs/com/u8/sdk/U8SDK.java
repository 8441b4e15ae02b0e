/*
 * Stand-in for the channel SDK (sign-in and billing), which can not be had here. Written from the
 * calls that com.sg.calnovan makes, with only the members that they use.
 */
package com.u8.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's parameters are read by init() from developer_config.properties on the class path.
 */
public class U8SDK
{
	private static U8SDK sInstance;
	
	private SDKParams developInfo;
	private Activity mContext;
	private IU8SDKListener mListener;
	
	protected U8SDK()
	{
		sInstance = this;
	}
	
	public static U8SDK getInstance()
	{
		return sInstance;
	}
	
	public void setSDKListener(IU8SDKListener listener)
	{
		mListener = listener;
	}
	
	public IU8SDKListener getSDKListener()
	{
		return mListener;
	}
	
	public void init(Activity activity)
	{
		mContext = activity;
		Properties props = new Properties();
		boolean ok;
		try {
			InputStream is = U8SDK.class.getClassLoader().getResourceAsStream("developer_config.properties");
			props.load(is);
			is.close();
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		developInfo = new SDKParams(props);
		
		final boolean inited = ok;
		runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				mListener.onResult(inited ? 1 : 2, inited ? "init success" : "developer_config.properties not read");
			}
		});
	}
	
	public Activity getContext()
	{
		return mContext;
	}
	
	public void runOnMainThread(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
	
	public SDKParams getSDKParams()
	{
		return developInfo;
	}
	
	public int getAppID()
	{
		return Integer.parseInt(developInfo.getString("U8_APPID"));
	}
	
	public String getAppKey()
	{
		return developInfo.getString("U8_APPKEY");
	}
	
	public int getCurrChannel()
	{
		return Integer.parseInt(developInfo.getString("U8_Channel"));
	}
	
	public String getAuthURL()
	{
		return developInfo.getString("U8_AUTH_URL");
	}
	
	/**
	 * Sign-ins are checked by the auth server when its URL is set.
	 */
	public boolean isAuth()
	{
		String url = getAuthURL();
		return url != null && !url.trim().isEmpty();
	}
	
	public void onCreate()
	{
	}
	
	public void onPause()
	{
	}
	
	public void onResume()
	{
	}
	
	public void onStart()
	{
	}
	
	public void onStop()
	{
	}
	
	public void onRestart()
	{
	}
	
	public void onDestroy()
	{
	}
	
	public void onBackPressed()
	{
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	public void onNewIntent(Intent intent)
	{
	}
	
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
	}
}
