/*
 * Stand-in for the channel SDK (sign-in and billing), which can not be had here. Written from the
 * calls that com.sg.calnovan makes, with only the members that they use.
 */
package com.u8.sdk.plugin;

import com.u8.sdk.PayParams;
import com.u8.sdk.PayResult;
import com.u8.sdk.U8SDK;

/**
 * Billing answers unpaid. Only a test's own call to setPaid makes it answer paid.
 */
public class U8Pay
{
	private static U8Pay sInstance;
	
	private boolean mPaid;
	
	public static synchronized U8Pay getInstance()
	{
		if (sInstance == null)
			sInstance = new U8Pay();
		return sInstance;
	}
	
	public void setPaid(boolean paid)
	{
		mPaid = paid;
	}
	
	public void pay(final PayParams params)
	{
		final U8SDK sdk = U8SDK.getInstance();
		final boolean paid = mPaid;
		sdk.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				if (paid)
					sdk.getSDKListener().onPayResult(new PayResult(params.getProductId()));
				else
					sdk.getSDKListener().onResult(11, "not paid: billing is a stand-in");
			}
		});
	}
}
