/*
 * Implements the game-server interface over HTTPS for the standard channel. init must run first:
 * it picks the host and takes the session, app ID and app key from the agent, and every later
 * request depends on them. Each request method follows the same steps. It builds the URL with
 * getUrl, fills a parameter map, and adds a "sign" field. That field is the md5 of the parameters
 * written as name=value pairs with no separators, followed by the app key. The method then posts
 * the map through SGHttp and reads the JSON reply, treating it as a failure unless "state" is
 * "OK".
 */
package com.sg.calnovan;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ingroup com.sg.calnovan
 * @brief SGGameServerInterface的实现类
 * @description 为标准渠道提供游戏服务器功能支持.
 * */
public class SGGameServerStandard implements SGGameServerInterface {
	private String mHost;
	/**
	 * Supplies the userID, token and login extension that most requests send and sign.
	 */
	private USession mSession;
	private int mAppID;
	/**
	 * Appended to the end of every signature string, after the signed parameters.
	 */
	private String mAppKey;
	/**
	 * Maps each logical request name to its endpoint path on mHost; filled once in the constructor
	 * and only read afterwards.
	 */
	private HashMap<String,String> mUrls = new HashMap<String,String>();	
	public SGGameServerStandard() {
		mUrls.put("LOGIN","/gs/game/login.php");
		mUrls.put("PROP_LIST","/gs/game/get_app_products.php");
		mUrls.put("ORDER","/gs/game/get_order.php");	
		mUrls.put("ORDER_STATE","/gs/game/get_order_state.php");		
		mUrls.put("ORDER_DELIVER","/gs/game/dlv_order.php");			
		mUrls.put("ORDER_LIST","/gs/game/get_user_orders.php");					
		mUrls.put("TREASURE_LIST","/gs/game/get_user_treasures.php");
		mUrls.put("TREASURE_INC","/gs/game/inc_user_treasure.php");
		mUrls.put("LOGOUT","/gs/game/logout.php");	
		mUrls.put("LOG", "/gs/game/log.php");
		mUrls.put("LOG_VALUE", "/gs/game/log_value.php");
	}
	private String getUrl(String key,boolean needSid) {
		String url = "https://" + mHost + mUrls.get(key);	
		if(url!=null && needSid) {
			if(url.indexOf("?g=")==-1 && url.indexOf("&g=")==-1) {
				if(url.indexOf("?")>=0) {
					url += "&g=" + mAppID; 					
				} else {
					url += "?g=" + mAppID; 
				}
			}
		}			
		SGUtil.getInstance().logEx("SGUtil","getUrl returned " + url);				
		return url;
	}
	@Override
	public void init(SGAgent agent, Map<String, String> params, String initialCookie) {
		// A system property can choose the host, but a recognised "location" parameter below
		// overrides it. When neither supplies a host, the fallback host is used.
		mHost = System.getProperty("sgutil.standard_channel_server");
		String location = params.get("location");
		if(location!=null) {
			if(location.equals("beijing")) {
				mHost = "www.game-server.example";
			} else if(location.equals("10.64.1.12")) {
				mHost = "10.64.1.12";
			} else if(location.equals("10.64.1.21")){
				mHost = "10.64.1.21";
			}
		}
		if(mHost==null) {
			mHost = "www.game-server.example";
		}
		mSession = agent.getSession();
		mAppID = agent.getAppID();
		mAppKey = agent.getAppKey();
	}
	/**
	 * Turns each byte into two lowercase hex digits by setting bit 8 and dropping the leading "1".
	 * For example, 0x0A becomes 0x10A, which gives "10a" and then "0a". A byte of -1 masks to
	 * 0xFF, which becomes "1ff" and then "ff".
	 */
	private String hex(byte[] array) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; ++i) {
			sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(
					1, 3));
		}
		return sb.toString();
	}
	/**
	 * Hashes the UTF-8 bytes of data and returns 32 hex characters; if the digest or encoding is
	 * unavailable, it returns a fixed 32-character string instead.
	 */
	private String md5(String data) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("md5");
			md5.reset();
			md5.update(data.getBytes("utf-8"));
			return hex(md5.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "00000000000000000000000000000000";
	}	
	@Override
	public UAccount login() {
		UAccount account = null;
		try
		{
			String url = getUrl("LOGIN",true);
			SGHttp ht = SGHttp.getInstance();
			Map<String, String> params =new HashMap<String, String>();
			params.put("userID", mSession.getUserID() + "");							
			params.put("token", mSession.getToken());
			// The signature covers userID and token in that order. For userID 42 and token "abc"
			// the hashed text is "userID=42token=abc" followed by the app key.
			params.put("sign", md5("userID="+mSession.getUserID()+"token="+mSession.getToken()+mAppKey).toLowerCase());
			String rawContent = ht.httpPost(url, params, null, null);
			SGUtil.getInstance().logEx("U8SDK", "The login result is " + rawContent);
			JSONObject result = new JSONObject(rawContent);
			String state = SGJsonUtil.getJSONObjectString(result,"state", "BAD");
			// A missing "state" reads as "BAD", so a reply without it counts as a failure and
			// returns null.
			if(!state.equals("OK")) {
				SGUtil.getInstance().logEx("U8SDK", "login game failed. the state is " + state);
				return null;
			}
			JSONObject data = result.getJSONObject("data");
			// Missing userID or username fields become empty strings; any parse or network
			// exception leaves account null.
			account = new UAccount(SGJsonUtil.getJSONObjectString(data,"userID", ""),SGJsonUtil.getJSONObjectString(data,"username", ""));
		} catch (Exception e) {
			e.printStackTrace();		
		}
        return account;
	}
	@Override
	public boolean startGame() {
		// Sends the start action immediately, with an empty key and message and a value of 0.
		return log(SGGAMESERVER_LOG_ACTION_STARTGAME,null,0,null,true);
	}
	@Override
	public boolean stopGame() {
		return log(SGGAMESERVER_LOG_ACTION_STOPGAME,null,0,null,true);
	}
	@Override
	public boolean log(char action, String key, int value, String message, boolean immediate) {
		// Null key and message become "" before signing, so the signed text matches the posted
		// values exactly.
		if(key==null){
			key = "";
		} 
		if(message==null) {
			message = "";
		}
		String url = getUrl("LOG",true);
		Map<String, String> params =new HashMap<String, String>();
		params.put("userID", mSession.getUserID() + "");							
		params.put("action", String.valueOf(action));
		params.put("key", key);
		params.put("value", value + "");
		params.put("message", message);		
		params.put("sign", md5("userID="+mSession.getUserID()+"action="+action+"key="+key+"value="+value+"message="+message+mAppKey).toLowerCase());
		// In immediate mode the result is true only when the server answers "OK". Otherwise the
		// request is queued in the background, and the return value tells only whether queuing
		// succeeded.
		if(immediate) {
			try {
				String rawContent = SGHttp.getInstance().httpPost(url, params, null, null);
				JSONObject result = new JSONObject(rawContent);
				String state = SGJsonUtil.getJSONObjectString(result,"state", "BAD");
				return state.equals("OK");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if(SGHttp.queueBgReq(url, params, true)) {
				return true;
			}
		}
		return false;		
	}	
	@Override
	public String[] getTreasureList() {
		String [] treasureList = null;
		try {
			String url = getUrl("TREASURE_LIST",true);
			SGHttp ht = SGHttp.getInstance();
			Map<String, String> params =new HashMap<String, String>();
			params.put("userID", mSession.getUserID() + "");
			// The signature covers only userID.
			params.put("sign", md5("userID="+mSession.getUserID()+mAppKey).toLowerCase());
			String rawContent = ht.httpPost(url, params, null, null);
			JSONObject json = new JSONObject(rawContent);
			// If the reply has no "treasures" array, org.json throws, and the method then returns
			// null through the catch block.
			JSONArray arr = json.getJSONArray("treasures");
			if (arr != null) {
				int count = arr.length();
				treasureList = new String[count];					
				for (int i = 0; i < count; i++) {
					JSONObject obj = arr.getJSONObject(i);
					// Each entry is formatted as "name=count", so {"name":"gold","count":5}
					// becomes "gold=5". A missing name shows as "?" and a missing count as 0.
					treasureList[i] = SGJsonUtil.getJSONObjectString(obj,"name","?") + "=" + SGJsonUtil.getJSONObjectInt(obj,"count",0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return treasureList;
	}
	@Override
	public int incTreasure(String key, int count) {
		// Stays -1 unless the server answers "OK", so -1 covers network, parse and server-side
		// failures alike.
		int newvalue = -1;
		try {
			String url = getUrl("TREASURE_INC",true);
			SGHttp ht = SGHttp.getInstance();
			Map<String, String> params =new HashMap<String, String>();
			params.put("userID", mSession.getUserID() + "");
			params.put("name", "" + key);
			params.put("value", count + "");
			// The signature covers userID, name and value in that order. A null key is sent and
			// signed as the text "null".
			params.put("sign", md5("userID="+mSession.getUserID()+"name="+key+"value="+count+mAppKey).toLowerCase());
			String rawContent = ht.httpPost(url, params, null, null);
			JSONObject json = new JSONObject(rawContent);
			String state = SGJsonUtil.getJSONObjectString(json,"state", "BAD");
			if(state.equals("OK")) {
				json = json.getJSONObject("data");
				// Returns the total the server reports after the increment, not the delta that was
				// passed in.
				newvalue = SGJsonUtil.getJSONObjectInt(json,"count", -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return newvalue;
	}	
	@Override
	public String getPlayerDetails() {
		//FIXME:尚未在标准渠道Server实现
		return null;
	}
	@Override
	public List<UProduct> getProductList(String filter) {
		try {
			SGHttp ht = SGHttp.getInstance();
			String url = getUrl("PROP_LIST",true);
			// No userID or sign is sent for this request, only the optional filter.
			Map<String, String> params =new HashMap<String, String>();
			if(filter!=null) {
				params.put("filter", "" + filter);
			}
			String rawContent = ht.httpPost(url, params, null, null);
			JSONObject json = new JSONObject(rawContent);
			JSONArray arr = json.getJSONArray("products");
			if (arr != null) {
				List<UProduct> pl = new ArrayList<UProduct>();
				int count = arr.length();
				// Every product field falls back to "" or 0 when it is absent, so a partial entry
				// still yields a UProduct.
				for (int i = 0; i < count; i++) {
					JSONObject obj = arr.getJSONObject(i);
					UProduct p = new UProduct();
					p.setProductID(SGJsonUtil.getJSONObjectString(obj,"productID", ""));
					p.setProductName(SGJsonUtil.getJSONObjectString(obj,"productName", ""));
					p.setProductDesc(SGJsonUtil.getJSONObjectString(obj,"productDesc", ""));
					p.setRoleID(SGJsonUtil.getJSONObjectString(obj,"roleID", ""));
					p.setRoleName(SGJsonUtil.getJSONObjectString(obj,"roleName", ""));
					p.setRoleLevel(SGJsonUtil.getJSONObjectInt(obj,"roleLevel", 0));
					p.setServerID(SGJsonUtil.getJSONObjectString(obj,"serverID", ""));
					p.setServerName(SGJsonUtil.getJSONObjectString(obj,"serverName", ""));
					p.setPrice(SGJsonUtil.getJSONObjectInt(obj,"price", 0));
					p.setCoins(SGJsonUtil.getJSONObjectInt(obj,"coins", 0));
					p.setAppID(SGJsonUtil.getJSONObjectInt(obj,"appID", 0));
					p.setAppName(SGJsonUtil.getJSONObjectString(obj,"appName", ""));
					
					pl.add(p);
				}
				return pl;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public UOrderTicket getOrder(UProduct product, UPayParams payParams) {
		UOrderTicket orderTicket = null;
		try {
			SGHttp ht = SGHttp.getInstance();
			String url = getUrl("ORDER",true);
			Map<String, String> params =new HashMap<String, String>();
			params.put("userID", mSession.getUserID() + "");							
			params.put("productID", product.getProductID());
			params.put("buyNum", payParams.getBuyNum() + "");
			// The signature covers userID, productID and buyNum. payParams and product must both
			// be non-null; a null throws inside the try block and the method returns null.
			params.put("sign", md5("userID="+mSession.getUserID()+"productID="+product.getProductID()+"buyNum="+payParams.getBuyNum()+mAppKey).toLowerCase());
			String rawContent = ht.httpPost(url, params, null, null);
			SGUtil.getInstance().logEx("U8SDK", "The order result is " + rawContent);
			JSONObject result = new JSONObject(rawContent);
			String state = SGJsonUtil.getJSONObjectString(result,"state", "BAD");
			if(!state.equals("OK")) {
				SGUtil.getInstance().logEx("U8SDK", "get order failed. the state is " + state);
				return null;
			}
			JSONObject data = result.getJSONObject("data");
			// The ticket carries the server's order ID and extension, or empty strings when they
			// are absent.
			orderTicket = new UOrderTicket(SGJsonUtil.getJSONObjectString(data,"orderID", ""),SGJsonUtil.getJSONObjectString(data,"extension", ""));
		} catch (Exception e) {
			e.printStackTrace();		
		}
		return orderTicket;
	}
	@Override
	public String getOrderState(String orderID, String productID, int buyNum) {
		String orderState = null;
		try {
			SGHttp ht = SGHttp.getInstance();
			String url = getUrl("ORDER_STATE",true);
			// productID and buyNum are not sent. The request identifies the order by orderID and
			// the session's login extension, and both are part of the signature.
			Map<String, String> params =new HashMap<String, String>();
			params.put("userID", mSession.getUserID() + "");							
			params.put("orderID", orderID);
			params.put("loginExtension", mSession.getLoginExtension());			
			params.put("sign", md5("userID="+mSession.getUserID()+"orderID="+orderID+"loginExtension="+mSession.getLoginExtension()+mAppKey).toLowerCase());
			String rawContent = ht.httpPost(url, params, null, null);
			SGUtil.getInstance().logEx("U8SDK", "The order result is " + rawContent);
			JSONObject result = new JSONObject(rawContent);
			String state = SGJsonUtil.getJSONObjectString(result,"state", "BAD");
			if(!state.equals("OK")) {
				SGUtil.getInstance().logEx("U8SDK", "get order failed. the state is " + state);
				return null;
			}
			JSONObject data = result.getJSONObject("data");		
			// Returns "unknown" when the reply lacks orderState, and null on a non-OK state or any
			// exception.
			orderState = SGJsonUtil.getJSONObjectString(data, "orderState", "unknown");
		} catch (Exception e) {
			e.printStackTrace();		
		}
		return orderState;
	}	
	
	@Override
	public List<UOrder> getOrderInfoList(String filter) {
		try {
			SGHttp ht = SGHttp.getInstance();
			String url = getUrl("ORDER_LIST",true);
			Map<String, String> params =new HashMap<String, String>();
			params.put("userID", mSession.getUserID() + "");
			params.put("sign", md5("userID="+mSession.getUserID()+mAppKey).toLowerCase());
			if(filter!=null) {
				params.put("filter", "" + filter);
			}
			String rawContent = ht.httpPost(url, params, null, null);
			JSONObject json = new JSONObject(rawContent);
			JSONArray arr = json.getJSONArray("orders");
			if (arr != null) {
				List<UOrder> pl = new ArrayList<UOrder>();
				int count = arr.length();
				for (int i = 0; i < count; i++) {
					JSONObject obj = arr.getJSONObject(i);
					// The order's ticket and pay parameters are attached empty and then filled
					// from the same JSON entry.
					UOrder o = new UOrder();
					UOrderTicket ot = new UOrderTicket(null,null);
					UPayParams pp = new UPayParams();
					o.setPayParams(pp);
					o.setOrderTicket(ot);
					// An absent state defaults to "generated", and absent timestamps default to 0.
					o.setState(SGJsonUtil.getJSONObjectString(obj,"state", "generated"));
					o.setGeneratedTime(SGJsonUtil.getJSONObjectLong(obj,"generatedTime",0L));
					o.setCompletedTime(SGJsonUtil.getJSONObjectLong(obj,"completedTime",0L));
					o.setDeliveredTime(SGJsonUtil.getJSONObjectLong(obj,"deliveredTime",0L));
					ot.setOrderID(SGJsonUtil.getJSONObjectString(obj,"orderID", ""));
					// The extension is read from the key "orderExtention", spelled exactly as the
					// server's reply uses it.
					ot.setExtension(SGJsonUtil.getJSONObjectString(obj,"orderExtention", ""));
					pp.setProductID(SGJsonUtil.getJSONObjectString(obj,"productID", ""));
					// buyNum and ratio default to 1 rather than 0 when absent.
					pp.setBuyNum(SGJsonUtil.getJSONObjectInt(obj,"buyNum", 1));
					pp.setRatio(SGJsonUtil.getJSONObjectInt(obj,"ratio", 1));
					pp.setVip(SGJsonUtil.getJSONObjectString(obj,"vip", ""));
					pl.add(o);
				}
				return pl;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}		
	/**
	 * Sends nothing to the server.
	 */
	@Override
	public void notifyOrderAccepted(String orderID, String productID,
			int buyNum) {
	}
	@Override
	public String deliverOrder(String orderID, String productID,
			int buyNum) {
		String deliverResult = null;
		try {
			SGHttp ht = SGHttp.getInstance();
			String url = getUrl("ORDER_DELIVER",true);
			Map<String, String> params =new HashMap<String, String>();
			params.put("userID", mSession.getUserID() + "");							
			params.put("orderID", orderID);
			// The signature covers only userID and orderID; productID and buyNum are not sent.
			params.put("sign", md5("userID="+mSession.getUserID()+"orderID="+orderID+mAppKey).toLowerCase());
			String rawContent = ht.httpPost(url, params, null, null);
			SGUtil.getInstance().logEx("U8SDK", "The order result is " + rawContent);
			JSONObject result = new JSONObject(rawContent);
			String state = SGJsonUtil.getJSONObjectString(result,"state", "BAD");
			if(!state.equals("OK")) {
				SGUtil.getInstance().logEx("U8SDK", "get order failed. the state is " + state);
				return null;
			}
			// This point is reached only after state equals "OK", so a successful delivery always
			// returns "OK".
			deliverResult = SGJsonUtil.getJSONObjectString(result, "state", "unknown");
		} catch (Exception e) {
			e.printStackTrace();		
		}
		return deliverResult;		
	}
	@Override
	public String logout(UAccount acc) {
		String result = null;
		try
		{
			String url = getUrl("LOGOUT",true);
			SGHttp ht = SGHttp.getInstance();
			Map<String, String> params =new HashMap<String, String>();
			// Identifies the user by the account passed in, not by the session's userID.
			params.put("userID", acc.getAccountID() + "");							
			params.put("sign", md5("userID="+acc.getAccountID()+mAppKey).toLowerCase());
			String rawContent = ht.httpPost(url, params, null, null);
			SGUtil.getInstance().logEx("U8SDK", "The logout result is " + rawContent);
			JSONObject jso = new JSONObject(rawContent);
			String state = SGJsonUtil.getJSONObjectString(jso,"state", "BAD");
			if(!state.equals("OK")) {
				SGUtil.getInstance().logEx("U8SDK", "logout game failed. the state is " + state);
				return null;
			}
			// Returns "OK" on success, and null on a non-OK state or an exception.
			result = "OK";
		} catch (Exception e) {
			e.printStackTrace();		
		}
		return result;
	}
	@Override
	public String getLogValue(String key, int defaultValue) {
		String url = getUrl("LOG_VALUE", true);
		Map<String, String> params =new HashMap<String, String>();
		params.put("userID", mSession.getUserID() + "");							
		// The key is signed after userID, matching the "userID=…key=…" order the server verifies.
		params.put("sign", md5("userID="+mSession.getUserID()+"key="+key+mAppKey).toLowerCase());		
		params.put("key", key);
		try {
			String rawContent = SGHttp.getInstance().httpPost(url, params, null, null);
			JSONObject result = new JSONObject(rawContent);
			String state = SGJsonUtil.getJSONObjectString(result,"state", "BAD");
			if(state.equals("OK")) {
				JSONObject data = result.getJSONObject("data");
				// Returns "value,msg". For value 3 and msg "hi" the result is "3,hi"; a missing
				// value uses defaultValue and a missing msg leaves nothing after the comma.
				return SGJsonUtil.getJSONObjectInt(data, "value", defaultValue) + "," + SGJsonUtil.getJSONObjectString(data, "msg", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		// On failure returns the default followed by a bare comma, for example "5,". Callers can
		// split on the comma in the same way as a successful reply.
		return defaultValue + ",";
	}
}
