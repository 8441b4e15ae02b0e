/*
 * Holds an account's ID and display name, both fixed by the constructor. It also holds three SG
 * values that have setters only, so they can't be read back through this class.
 */
package com.sg.calnovan;

public class UAccount
{
	private String mAccountID;
	private String mName;
	private String mSGOpenID;
	private String mSGRecoverToken;
	private String mSGGameKey;

	public UAccount(String accountID, String name)
	{
		mAccountID = accountID;
		mName = name;
	}

	public String getAccountID()
	{
		return mAccountID;
	}

	public String getName()
	{
		return mName;
	}

	public void setSGOpenID(String sgOpenID)
	{
		mSGOpenID = sgOpenID;
	}

	public void setSGRecoverToken(String sgRecoverToken)
	{
		mSGRecoverToken = sgRecoverToken;
	}

	public void setSGGameKey(String sgGameKey)
	{
		mSGGameKey = sgGameKey;
	}
}
