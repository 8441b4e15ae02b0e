/*
 * Stand-in for the channel SDK (sign-in and billing), which can not be had here. Written from the
 * calls that com.sg.calnovan makes, with only the members that they use.
 */
package com.u8.sdk;

public class PayResult
{
	private String mProductID;
	
	public PayResult(String productID)
	{
		mProductID = productID;
	}
	
	public String getProductID()
	{
		return mProductID;
	}
}
