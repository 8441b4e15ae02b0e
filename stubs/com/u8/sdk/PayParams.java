/*
 * Stand-in for the channel SDK (sign-in and billing), which can not be had here. Written from the
 * calls that com.sg.calnovan makes, with only the members that they use.
 */
package com.u8.sdk;

public class PayParams
{
	private String mProductId;
	private String mProductName;
	private String mProductDesc;
	private int mPrice;
	private int mRatio;
	private int mBuyNum;
	private int mCoinNum;
	private String mServerId;
	private String mServerName;
	private String mRoleId;
	private String mRoleName;
	private int mRoleLevel;
	private String mPayNotifyUrl;
	private String mVip;
	private String mOrderID;
	private String mExtension;
	private String mChannelProductID;
	private String mChannelProductName;
	
	public String getProductId()
	{
		return mProductId;
	}
	
	public void setProductId(String productId)
	{
		mProductId = productId;
	}
	
	public void setProductName(String productName)
	{
		mProductName = productName;
	}
	
	public void setProductDesc(String productDesc)
	{
		mProductDesc = productDesc;
	}
	
	public void setPrice(int price)
	{
		mPrice = price;
	}
	
	public void setRatio(int ratio)
	{
		mRatio = ratio;
	}
	
	public void setBuyNum(int buyNum)
	{
		mBuyNum = buyNum;
	}
	
	public void setCoinNum(int coinNum)
	{
		mCoinNum = coinNum;
	}
	
	public void setServerId(String serverId)
	{
		mServerId = serverId;
	}
	
	public void setServerName(String serverName)
	{
		mServerName = serverName;
	}
	
	public void setRoleId(String roleId)
	{
		mRoleId = roleId;
	}
	
	public void setRoleName(String roleName)
	{
		mRoleName = roleName;
	}
	
	public void setRoleLevel(int roleLevel)
	{
		mRoleLevel = roleLevel;
	}
	
	public void setPayNotifyUrl(String payNotifyUrl)
	{
		mPayNotifyUrl = payNotifyUrl;
	}
	
	public void setVip(String vip)
	{
		mVip = vip;
	}
	
	public void setOrderID(String orderID)
	{
		mOrderID = orderID;
	}
	
	public void setExtension(String extension)
	{
		mExtension = extension;
	}
	
	public void setChannelProductID(String channelProductID)
	{
		mChannelProductID = channelProductID;
	}
	
	public void setChannelProductName(String channelProductName)
	{
		mChannelProductName = channelProductName;
	}
}
