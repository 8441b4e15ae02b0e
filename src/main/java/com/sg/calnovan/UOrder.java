/*
 * A mutable record of one purchase. It holds the product and pay parameters, the treasure it
 * credits, the ticket with its order ID, string state and results, and generated, completed and
 * delivered times. Each field is null or 0 until its setter runs; the three times have setters
 * only. AgentTestBase reads the ticket's order ID, the product's name and the state from each
 * listed order.
 */
package com.sg.calnovan;

public class UOrder
{
	private UProduct mProduct;
	private UPayParams mPayParams;
	private String mTreasure;
	private UOrderTicket mOrderTicket;
	private String mState;
	private String mGetResult;
	private String mDlvResult;
	private long mGeneratedTime;
	private long mCompletedTime;
	private long mDeliveredTime;

	public UProduct getProduct()
	{
		return mProduct;
	}

	public void setProduct(UProduct product)
	{
		mProduct = product;
	}

	public UPayParams getPayParams()
	{
		return mPayParams;
	}

	public void setPayParams(UPayParams payParams)
	{
		mPayParams = payParams;
	}

	public String getTreasure()
	{
		return mTreasure;
	}

	public void setTreasure(String treasure)
	{
		mTreasure = treasure;
	}

	public UOrderTicket getOrderTicket()
	{
		return mOrderTicket;
	}

	public void setOrderTicket(UOrderTicket orderTicket)
	{
		mOrderTicket = orderTicket;
	}

	public String getState()
	{
		return mState;
	}

	public void setState(String state)
	{
		mState = state;
	}

	public String getGetResult()
	{
		return mGetResult;
	}

	public void setGetResult(String getResult)
	{
		mGetResult = getResult;
	}

	public String getDlvResult()
	{
		return mDlvResult;
	}

	public void setDlvResult(String dlvResult)
	{
		mDlvResult = dlvResult;
	}

	public void setGeneratedTime(long generatedTime)
	{
		mGeneratedTime = generatedTime;
	}

	public void setCompletedTime(long completedTime)
	{
		mCompletedTime = completedTime;
	}

	public void setDeliveredTime(long deliveredTime)
	{
		mDeliveredTime = deliveredTime;
	}
}
