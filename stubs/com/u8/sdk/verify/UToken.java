/*
 * Stand-in for the channel SDK (sign-in and billing), which can not be had here. Written from the
 * calls that com.sg.calnovan makes, with only the members that they use.
 */
package com.u8.sdk.verify;

public class UToken
{
	private String mUserID;
	private String mSdkUserID;
	private String mUsername;
	private String mSdkUsername;
	private String mToken;
	private String mExtension;
	
	public UToken(String userID, String sdkUserID, String username, String sdkUsername, String token, String extension)
	{
		mUserID = userID;
		mSdkUserID = sdkUserID;
		mUsername = username;
		mSdkUsername = sdkUsername;
		mToken = token;
		mExtension = extension;
	}
	
	public boolean isSuc()
	{
		return mUserID != null && mToken != null;
	}
	
	public String getUserID()
	{
		return mUserID;
	}
	
	public String getSdkUserID()
	{
		return mSdkUserID;
	}
	
	public String getUsername()
	{
		return mUsername;
	}
	
	public String getSdkUsername()
	{
		return mSdkUsername;
	}
	
	public String getToken()
	{
		return mToken;
	}
	
	public String getExtension()
	{
		return mExtension;
	}
}
