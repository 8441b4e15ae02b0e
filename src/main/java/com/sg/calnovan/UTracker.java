package com.sg.calnovan;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage reports, sent through SGHttp's background queue to the SDK's analytics URL.
 */
public class UTracker
{
	private int mMoneyNum;
	
	public void setMoneyNum(int moneyNum)
	{
		mMoneyNum = moneyNum;
	}
	
	/**
	 * Nothing is sent while the analytics URL is empty.
	 */
	public void submitOpType(int opType)
	{
		SGUtil sdk = SGUtil.getInstance();
		String url = sdk.getSDKParams().getString("U8_ANALYTICS_URL");
		if (url == null || url.trim().isEmpty())
			return;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("opType", "" + opType);
		params.put("money", "" + mMoneyNum);
		params.put("appID", "" + sdk.getAppID());
		params.put("channelID", "" + sdk.getCurrChannel());
		params.put("deviceID", sdk.getDeviceID());
		SGHttp.queueBgReq(url, params, true);
	}
}
