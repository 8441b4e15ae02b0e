/*
 * Extends the channel SDK class with a process-wide singleton and a log that writes to Android's
 * Log and to an optional visual logger. It also reports device and package facts read through
 * getContext(). Each logEx call sends the tag and the message separately to the visual logger,
 * with a line break added to the message.
 */
package com.sg.calnovan;

import android.provider.Settings;
import android.util.Log;

import com.u8.sdk.U8SDK;

/**
 * The channel SDK as this library uses it, with its log and device facts.
 */
public class SGUtil extends U8SDK
{
	public interface IVisualLogger {
		public void appendVisualLog(String s);
		
		public void appendVisualLog(String s, String msg);
	}
	
	private static SGUtil sInstance;
	
	private IVisualLogger mVisualLogger;
	
	public static synchronized SGUtil getInstance()
	{
		if (sInstance == null)
			sInstance = new SGUtil();
		return sInstance;
	}
	
	public void setVisualLogger(IVisualLogger logger)
	{
		mVisualLogger = logger;
	}
	
	public void logEx(String tag, String msg)
	{
		Log.d(tag, msg);
		// Read once into a local, so a concurrent setVisualLogger(null) can't clear it between the
		// check and the call.
		IVisualLogger logger = mVisualLogger;
		if (logger != null)
			logger.appendVisualLog(tag + ": ", msg + "\n");
	}
	
	public String getDeviceID()
	{
		return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public String getApkVersionName()
	{
		try {
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}
	
	public int getApkVersionCode()
	{
		try {
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}
}
