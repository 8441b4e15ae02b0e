/*
 * The mutable result of a login. It holds a success flag, the user ID and name, the SDK's own user
 * ID and name, a token, an extension, a login extension and a recover token. The success flag and
 * the extension have setters only, so they can't be read back through this class. Each field is
 * null or false until set.
 */
package com.sg.calnovan;

public class USession
{
	private boolean mSuc;
	private String mUserID;
	private String mSdkUserID;
	private String mUsername;
	private String mSdkUsername;
	private String mToken;
	private String mExtension;
	private String mLoginExtension;
	private String mRecoverToken;

	public void setSuc(boolean suc)
	{
		mSuc = suc;
	}

	public String getUserID()
	{
		return mUserID;
	}

	public void setUserID(String userID)
	{
		mUserID = userID;
	}

	public String getSdkUserID()
	{
		return mSdkUserID;
	}

	public void setSdkUserID(String sdkUserID)
	{
		mSdkUserID = sdkUserID;
	}

	public String getUsername()
	{
		return mUsername;
	}

	public void setUsername(String username)
	{
		mUsername = username;
	}

	public String getSdkUsername()
	{
		return mSdkUsername;
	}

	public void setSdkUsername(String sdkUsername)
	{
		mSdkUsername = sdkUsername;
	}

	public String getToken()
	{
		return mToken;
	}

	public void setToken(String token)
	{
		mToken = token;
	}

	public void setExtension(String extension)
	{
		mExtension = extension;
	}

	public String getLoginExtension()
	{
		return mLoginExtension;
	}

	public void setLoginExtension(String loginExtension)
	{
		mLoginExtension = loginExtension;
	}

	public String getRecoverToken()
	{
		return mRecoverToken;
	}

	public void setRecoverToken(String recoverToken)
	{
		mRecoverToken = recoverToken;
	}
}
