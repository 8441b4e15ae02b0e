/*
 * A mutable product record. It holds its own ID, name and description, the role and server it is
 * offered for, its price and coins, the app it belongs to, and the channel's ID and name for the
 * same product. Each field is null or 0 until its setter runs; app ID and app name have setters
 * only.
 */
package com.sg.calnovan;

public class UProduct
{
	private String mProductID;
	private String mProductName;
	private String mProductDesc;
	private String mRoleID;
	private String mRoleName;
	private int mRoleLevel;
	private String mServerID;
	private String mServerName;
	/**
	 * PeepServerTest reads this as hundredths: 1999 for a price of 19.99.
	 */
	private int mPrice;
	/**
	 * 0 when the product gives no coins, as PeepServerTest expects for gift and vip30.
	 */
	private int mCoins;
	private int mAppID;
	private String mAppName;
	private String mChannelProductID;
	private String mChannelProductName;

	public String getProductID()
	{
		return mProductID;
	}

	public void setProductID(String productID)
	{
		mProductID = productID;
	}

	public String getProductName()
	{
		return mProductName;
	}

	public void setProductName(String productName)
	{
		mProductName = productName;
	}

	public String getProductDesc()
	{
		return mProductDesc;
	}

	public void setProductDesc(String productDesc)
	{
		mProductDesc = productDesc;
	}

	public String getRoleID()
	{
		return mRoleID;
	}

	public void setRoleID(String roleID)
	{
		mRoleID = roleID;
	}

	public String getRoleName()
	{
		return mRoleName;
	}

	public void setRoleName(String roleName)
	{
		mRoleName = roleName;
	}

	public int getRoleLevel()
	{
		return mRoleLevel;
	}

	public void setRoleLevel(int roleLevel)
	{
		mRoleLevel = roleLevel;
	}

	public String getServerID()
	{
		return mServerID;
	}

	public void setServerID(String serverID)
	{
		mServerID = serverID;
	}

	public String getServerName()
	{
		return mServerName;
	}

	public void setServerName(String serverName)
	{
		mServerName = serverName;
	}

	public int getPrice()
	{
		return mPrice;
	}

	public void setPrice(int price)
	{
		mPrice = price;
	}

	public int getCoins()
	{
		return mCoins;
	}

	public void setCoins(int coins)
	{
		mCoins = coins;
	}

	public void setAppID(int appID)
	{
		mAppID = appID;
	}

	public void setAppName(String appName)
	{
		mAppName = appName;
	}

	public String getChannelProductID()
	{
		return mChannelProductID;
	}

	public void setChannelProductID(String channelProductID)
	{
		mChannelProductID = channelProductID;
	}

	public String getChannelProductName()
	{
		return mChannelProductName;
	}

	public void setChannelProductName(String channelProductName)
	{
		mChannelProductName = channelProductName;
	}
}
