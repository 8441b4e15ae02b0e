/*
 * Stand-in for the channel SDK (sign-in and billing), which can not be had here. Written from the
 * calls that com.sg.calnovan makes, with only the members that they use.
 */
package com.u8.sdk.utils;

public class U8HttpUtils
{
	private static Object sHttpClient;
	
	public static void setHttpClient(Object client)
	{
		sHttpClient = client;
	}
}
