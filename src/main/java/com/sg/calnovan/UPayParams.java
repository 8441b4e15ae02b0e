/*
 * Mutable pay values: a product ID, the number bought, a ratio and a vip string. All start as null
 * or 0, and nothing here checks that the numbers are positive.
 */
package com.sg.calnovan;

public class UPayParams
{
	private String mProductID;
	private int mBuyNum;
	private int mRatio;
	private String mVip;

	public String getProductID()
	{
		return mProductID;
	}

	public void setProductID(String productID)
	{
		mProductID = productID;
	}

	public int getBuyNum()
	{
		return mBuyNum;
	}

	public void setBuyNum(int buyNum)
	{
		mBuyNum = buyNum;
	}

	public int getRatio()
	{
		return mRatio;
	}

	public void setRatio(int ratio)
	{
		mRatio = ratio;
	}

	public String getVip()
	{
		return mVip;
	}

	public void setVip(String vip)
	{
		mVip = vip;
	}
}
