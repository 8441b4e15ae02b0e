/*
 * Pairs an order ID with an extension string. Both come from the constructor and can be replaced
 * later through setters.
 */
package com.sg.calnovan;

public class UOrderTicket
{
	private String mOrderID;
	private String mExtension;

	public UOrderTicket(String orderID, String extension)
	{
		mOrderID = orderID;
		mExtension = extension;
	}

	public String getOrderID()
	{
		return mOrderID;
	}

	public void setOrderID(String orderID)
	{
		mOrderID = orderID;
	}

	public String getExtension()
	{
		return mExtension;
	}

	public void setExtension(String extension)
	{
		mExtension = extension;
	}
}
