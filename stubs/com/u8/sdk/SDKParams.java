/*
 * Stand-in for the channel SDK (sign-in and billing), which can not be had here. Written from the
 * calls that com.sg.calnovan makes, with only the members that they use.
 */
package com.u8.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SDKParams
{
	private Map<String, String> mConfigs = new HashMap<String, String>();
	
	public SDKParams(Properties props)
	{
		for (String key : props.stringPropertyNames())
			mConfigs.put(key, props.getProperty(key));
	}
	
	public String getString(String key)
	{
		return mConfigs.get(key);
	}
	
	public void put(String key, String value)
	{
		mConfigs.put(key, value);
	}
	
	public Map<String, String> getChannelConfigs()
	{
		return new HashMap<String, String>(mConfigs);
	}
}
