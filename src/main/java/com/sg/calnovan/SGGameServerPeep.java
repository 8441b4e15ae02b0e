/*
 * Implements the game-server contract against two HTTPS hosts: a channel host for login, logout,
 * player details and log uploads, and a game host for products, orders and treasures. init must
 * run first, because it picks both hosts and copies the channel name, session, user identity, open
 * ID, recover token and game key into fields that every other method reads. login may then replace
 * those identity fields with values from the server's reply. An empty open ID makes the order,
 * start/stop and treasure methods return at once without a request. Most network methods catch any
 * exception, print it and return null.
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

public class SGGameServerPeep implements SGGameServerInterface {
  private static final String mScheme = "https://";
  private String mPeepServerHost;
  private String mSGChannelHost;

  private SGAgent mAgent;
  private USession mSession;

  private String mChannelName;
  private String mInitialCookie;
  private Map<String, String> mLoginExtensionMap;
  private String mUserID;
  private String mUsername;
  /**
   * An empty string here means no SG identity, and the guarded methods test exactly this before
   * sending anything.
   */
  private String mSGOpenID;
  private String mSGRecoverToken;
  private String mSGGameKey;

  /**
   * Records the pair in params and appends key=value to the text to be signed, with nothing
   * between pairs, so the order of calls fixes the signed text.
   */
  private void addParam(Map<String, String> params, StringBuilder builder, String key, int value) {
    params.put(key, "" + value);
    builder.append(key).append("=").append(value);
  }

  /**
   * A null value is both sent and signed as an empty string, so the map never holds null for these
   * keys.
   */
  private void addParam(Map<String, String> params, StringBuilder builder, String key, String value) {
    if (value == null) {
      value = "";
    }
    params.put(key, value);
    builder.append(key).append("=").append(value);
  }

  private String hex(byte[] array) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < array.length; ++i) {
      // Masks the sign-extended byte to 0..255 and sets bit 8, so toHexString always gives three
      // digits; dropping the first keeps a leading zero: 0x0A gives 10a then 0a, and -1 gives 1ff
      // then ff.
      int value = array[i] & 0xFF | 0x100;
      String hexstr = Integer.toHexString(value);
      sb.append(hexstr.substring(1, 3));
    }
    return sb.toString();
  }

  /**
   * Returns the lowercase hex MD5 of the UTF-8 bytes of param; if the digest or charset is
   * unavailable it prints the error and returns a fixed fallback of 32 zero characters.
   */
  private String md5(String param) {
    try {
      MessageDigest digest = MessageDigest.getInstance("md5");
      digest.reset();
      digest.update(param.getBytes("utf-8"));
      byte[] result = digest.digest();
      return hex(result);
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return "00000000000000000000000000000000";
  }

  @Override
  public void init(SGAgent agent, Map<String, String> params, String initialCookie) {
    // Host precedence: system properties come first, a known location replaces both with its fixed
    // pair, and the defaults below fill any host still null; an unknown location keeps the
    // property values.
    mSGChannelHost = System.getProperty("sgutil.zhimiao_channel_server");
    mPeepServerHost = System.getProperty("sgutil.zhimiao_game_server");
    // params must not be null here. The fields below read the agent's login extension map, not
    // this parameter.
    String location = params.get("location");
    if (location != null) {
      if (location.equals("beijing")) {
        mSGChannelHost = "cn-server.example:12000";
        mPeepServerHost = "cn-server.example:21000";
      }
      else if (location.equals("singapore")) {
        mSGChannelHost = "channel-api.example";
        mPeepServerHost = "game-app.example";
      }
    }
    if (mSGChannelHost == null) {
      mSGChannelHost = "channel-api.example";
    }
    if (mPeepServerHost == null) {
      mPeepServerHost = "game-app.example";
    }

    // Identity is read from the agent and session once here; later methods use these copies, and
    // login may overwrite them.
    mAgent = agent;
    mChannelName = mAgent.getChannelName();
    mSession = mAgent.getSession();
    mUserID = mSession.getUserID();
    mUsername = mSession.getUsername();
    mLoginExtensionMap = mAgent.getLoginExtensionMap();
    // Only the SG channel takes the open ID and game key from the extension map and the recover
    // token from the session; every other channel gets empty strings, which disables the
    // open-ID-guarded methods.
    if (mChannelName.equals("SG")) {
      mSGOpenID = mLoginExtensionMap.get("uid");
      if (mSGOpenID == null) {
        mSGOpenID = "";
      }
      mSGRecoverToken = mSession.getRecoverToken();
      if (mSGRecoverToken == null) {
        mSGRecoverToken = "";
      }
      mSGGameKey = mLoginExtensionMap.get("appId");
      if (mSGGameKey == null) {
        mSGGameKey = "";
      }
    }
    else {
      mSGOpenID = "";
      mSGRecoverToken = "";
      mSGGameKey = "";
    }    
    mInitialCookie = initialCookie;
  }

  /**
   * Posts the signed identity to the channel host with the initial cookie and returns an account
   * only when the reply state is OK; on any other state, or on any exception, it returns null.
   */
  @Override
  public UAccount login() {
    UAccount account = null;
    try {
      SGHttp http = SGHttp.getInstance();
      String url = mScheme + mSGChannelHost + "/u8-gameserver-login";

      Map<String, String> params = new HashMap<String, String>();
      StringBuilder sb = new StringBuilder();

      String phone = "";
      // Only BesTV sends a phone from the extension map; every other channel sends an empty phone,
      // which is still part of the signed text.
      if (mChannelName.equals("BesTV")) {
        phone = mLoginExtensionMap.get("phone");
        if (phone == null) {
          phone = "";
        }
      }      

      // Keys go in alphabetical order, and the signature is the lowercase MD5 of all key=value
      // pairs joined with nothing between them and followed by the app key, as in
      // apkVersionCode=3apkVersionName=... and then the key.
      addParam(params, sb, "apkVersionCode", mAgent.getApkVersionCode());
      addParam(params, sb, "apkVersionName", mAgent.getApkVersionName());
      addParam(params, sb, "appID", mAgent.getAppID());
      addParam(params, sb, "area", "+86");
      addParam(params, sb, "channelID", mAgent.getChannelID());
      addParam(params, sb, "channelName", mAgent.getChannelName());
      addParam(params, sb, "channelUserID", mSession.getSdkUserID());
      addParam(params, sb, "channelUsername", mSession.getSdkUsername());
      addParam(params, sb, "deviceID", mAgent.getDeviceID());
      addParam(params, sb, "phone", phone);
      addParam(params, sb, "token", mSession.getToken());
      addParam(params, sb, "userID", mUserID);
      addParam(params, sb, "username", mUsername);
      sb.append(mAgent.getAppKey());
      String sign = md5(sb.toString()).toLowerCase();
      // sign is put straight into params, so it is not part of the text it signs.
      params.put("sign", sign);

      String body = http.httpPost(url, params, mInitialCookie, null);

      JSONObject json = new JSONObject(body);
      String state = SGJsonUtil.getJSONObjectString(json, "state", "BAD");
      if (!state.equals("OK")) {
        SGUtil.getInstance().logEx("U8SDK", "login game failed. the state is " + state);
      }
      else {
        JSONObject data = json.getJSONObject("data");
        // A missing userID or username keeps the current value, and an empty openID, token or
        // SGGameKey keeps the current field, so a partial reply does not erase what init stored.
        mUserID = SGJsonUtil.getJSONObjectString(data, "userID", mUserID);
        mUsername = SGJsonUtil.getJSONObjectString(data, "username", mUsername);
        String openid = SGJsonUtil.getJSONObjectString(data, "openID", "");
        if (!openid.equals("")) mSGOpenID = openid;
        String recoverToken = SGJsonUtil.getJSONObjectString(data, "token", "");
        if (!recoverToken.equals("")) mSGRecoverToken = recoverToken;
        String gameKey = SGJsonUtil.getJSONObjectString(data, "SGGameKey", "");
        if (!gameKey.equals("")) mSGGameKey = gameKey;
        account = new UAccount(mUserID, mUsername);
        account.setSGOpenID(mSGOpenID);
        account.setSGRecoverToken(mSGRecoverToken);
        account.setSGGameKey(mSGGameKey);
      }      
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return account;
  }

  @Override
  public String logout(UAccount account) {
    String logoutResult = null;
    try {
      SGHttp http = SGHttp.getInstance();
      String url = mScheme + mSGChannelHost + "/u8-gameserver-logout";

      Map<String, String> params = new HashMap<String, String>();
      StringBuilder sb = new StringBuilder();

      String phone = "";
      if (mChannelName.equals("BesTV")) {
        phone = mLoginExtensionMap.get("phone");
        if (phone == null) {
          phone = "";
        }
      }      

      addParam(params, sb, "apkVersionCode", mAgent.getApkVersionCode());
      addParam(params, sb, "apkVersionName", mAgent.getApkVersionName());
      addParam(params, sb, "appID", mAgent.getAppID());
      addParam(params, sb, "area", "+86");
      addParam(params, sb, "channelID", mAgent.getChannelID());
      addParam(params, sb, "channelName", mAgent.getChannelName());
      addParam(params, sb, "channelUserID", mSession.getSdkUserID());
      addParam(params, sb, "channelUsername", mSession.getSdkUsername());
      addParam(params, sb, "deviceID", mAgent.getDeviceID());
      addParam(params, sb, "phone", phone);
      addParam(params, sb, "token", mSession.getToken());
      addParam(params, sb, "userID", mUserID);
      addParam(params, sb, "username", mUsername);
      sb.append(mAgent.getAppKey());
      String sign = md5(sb.toString()).toLowerCase();
      params.put("sign", sign);

      String body = http.httpPost(url, params, null, null);

      // The raw body is logged before parsing, so it still appears when it is not valid JSON.
      SGUtil.getInstance().logEx("U8SDK", "The logout result is " + body);

      JSONObject json = new JSONObject(body);
      String state = SGJsonUtil.getJSONObjectString(json, "state", "BAD");
      if (state.equals("OK")) {
        logoutResult = "OK";
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return logoutResult;
  }

  @Override
  public List<UProduct> getProductList(String filter) {
    try {
      SGHttp http = SGHttp.getInstance();
      String url = mScheme + mPeepServerHost + "/listgoods?channel=" + mChannelName;
      String body = http.httpGet(url, null, null, null);
      JSONObject json = new JSONObject(body);
      JSONArray prods = SGJsonUtil.getJSONObjectArray(json, "products", null);
      if (prods != null) {
        List<UProduct> prodVect = new ArrayList<UProduct>();
        for (int i = 0; i < prods.length(); ++i) {
          JSONObject prod = SGJsonUtil.getJSONArrayObject(prods, i, null);
          String ID = SGJsonUtil.getJSONObjectString(prod, "id", "");
          // Entries with a blank id are skipped, so the list can be shorter than the array.
          if (ID == null || ID.trim().equals("")) {
            continue;
          }
          String name = SGJsonUtil.getJSONObjectString(prod, "name", "");
          String productDesc = SGJsonUtil.getJSONObjectString(prod, "productid", "");
          double price = SGJsonUtil.getJSONObjectDouble(prod, "price", 0.0);
          int coins = 0;
          // Only product ids with this gold prefix carry a coin count; all others get 0.
          if (productDesc.startsWith("com.sgstudios.peep.gold")) {
            coins = SGJsonUtil.getJSONObjectInt(prod, "gold", 0);
          }
          UProduct product = new UProduct();
          product.setProductID(ID);
          product.setProductName(name);
          product.setProductDesc(productDesc);
          // Price arrives in whole units and is stored in hundredths, rounded to the nearest:
          // 6.5 becomes 650, 19.99 becomes 1999.
          product.setPrice((int) Math.round(price * 100));
          product.setCoins(coins);
          // The channel id and channel name fall back to the product's own id and name when
          // absent.
          product.setChannelProductID(SGJsonUtil.getJSONObjectString(prod, "channelid", ID));
          product.setChannelProductName(SGJsonUtil.getJSONObjectString(prod, "channelname", product.getProductName()));
          prodVect.add(product);
        }
        return prodVect;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public UOrderTicket getOrder(UProduct product, UPayParams params) {
    UOrderTicket orderTicket = null;
    if (!"".equals(mSGOpenID)) {
      if (product.getPrice() > 0) {
        try {
          SGHttp http = SGHttp.getInstance();
          String url = mScheme + mPeepServerHost + "/create-u8order";
          Map<String, String> postParams = new HashMap<String, String>();
          postParams.put("channel", "" + mChannelName);
          postParams.put("openID", "" + mSGOpenID);
          postParams.put("appID", "" + mAgent.getAppID());
          postParams.put("userID", "" + mSession.getUserID());
          postParams.put("username", "" + mSession.getUsername());
          postParams.put("productID", product.getProductID());
          postParams.put("buyNum", "" + params.getBuyNum());

          String body = http.httpPost(url, postParams, null, null);
          JSONObject json = new JSONObject(body);
          String state = SGJsonUtil.getJSONObjectString(json, "state", "BAD");
          if (!state.equals("OK")) {
            SGUtil.getInstance().logEx("U8SDK", "get order failed. the state is " + state);
          }
          else {
            JSONObject data = json.getJSONObject("data");
            orderTicket = new UOrderTicket(
                SGJsonUtil.getJSONObjectString(data, "orderID", ""),
                SGJsonUtil.getJSONObjectString(data, "extension", ""));
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return orderTicket;
  }

  @Override
  public List<UOrder> getOrderInfoList(String filter) {
    return null;
  }

  @Override
  public void notifyOrderAccepted(final String orderID, final String productID, int buyNum) {
  }

  @Override
  public String getOrderState(final String orderID, final String productID, int buyNum) {
    String orderState = null;
    if (!"".equals(mSGOpenID)) {
      try {
        SGHttp http = SGHttp.getInstance();
        String url = mScheme + mPeepServerHost + "/get-u8order-state";
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("userID", "" + mSession.getUserID());
        postParams.put("orderID", orderID);
        postParams.put("loginExtension", mSession.getLoginExtension());

        String body = http.httpPost(url, postParams, null, null);
        JSONObject json = new JSONObject(body);
        String remoteState = SGJsonUtil.getJSONObjectString(json, "state", "BAD");
        if (!remoteState.equals("OK")) {
          SGUtil.getInstance().logEx("U8SDK", "get order state failed. the state is " + remoteState);
        }
        else {
          JSONObject data = json.getJSONObject("data");
          orderState = SGJsonUtil.getJSONObjectString(data, "orderState", "unknown");
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return orderState;
  }

  @Override
  public String deliverOrder(final String orderID, final String productID, int buyNum) {
    String deliverResult = null;
    if (!"".equals(mSGOpenID)) {
      try {
        SGHttp http = SGHttp.getInstance();
        String url = mScheme + mPeepServerHost + "/deliver-u8order";
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("userID", "" + mSession.getUserID());
        postParams.put("orderID", orderID);
        postParams.put("openID", mSGOpenID);

        String body = http.httpPost(url, postParams, null, null);
        JSONObject json = new JSONObject(body);
        String remoteState = SGJsonUtil.getJSONObjectString(json, "state", "BAD");
        if (!remoteState.equals("OK")) {
          SGUtil.getInstance().logEx("U8SDK", "deliver order failed. the state is " + remoteState);
        }
        else {
          JSONObject deliverRawResult = SGJsonUtil.getJSONObjectObject(json, "data", null);
          if (deliverRawResult == null) {
            SGUtil.getInstance().logEx("U8SDK", "deliver order failed. no data");            
          }
          else {
            deliverResult = "OK/" + body;
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return deliverResult;
  }
  
  @Override
  public String getPlayerDetails() {
    SGHttp http = SGHttp.getInstance();
    String token = mSGRecoverToken;
    // Fall back to the session's token when none was stored
    if (token == null || token.trim().isEmpty()) {
      token = mSession.getRecoverToken();
    }
    // The token is appended to the query string unchanged.
    String url = mScheme + mSGChannelHost + "/get-member-details?token=" + token;

    return http.httpGet(url, null, null, null);    
  }

  @Override
  public boolean startGame() {
    boolean result = true;
    if (!"".equals(mSGOpenID)) {
      String rawResult = mAgent.runExtMethod(null, "startGameRaw");
      if (rawResult == null || !rawResult.startsWith(SGAgent.EXTMETHOD_RET_PREFIX_STRING)) {
        result = false;
      }
      else {
        char ch = rawResult.charAt(SGAgent.EXTMETHOD_RET_PREFIX_STRING.length());
        if (ch != '1') {
          result = false;          
        }
      }
    }
    return result;
  }

  @Override
  public boolean stopGame() {
    boolean result = true;
    if (!"".equals(mSGOpenID)) {
      String rawResult = mAgent.runExtMethod(null, "stopGameRaw");
      if (rawResult == null || !rawResult.startsWith(SGAgent.EXTMETHOD_RET_PREFIX_STRING)) {
        result = false;
      }
      else {
        char ch = rawResult.charAt(SGAgent.EXTMETHOD_RET_PREFIX_STRING.length());
        if (ch != '1') {
          result = false;          
        }
      }
    }
    return result;
  }

  @Override
  public boolean log(char action, String key, int value, String extra, boolean offline) {
    boolean sent = false;
    if (!mChannelName.equals("SG"))
      return sent;

    // The log code and the update-value code are the same character, so both take this branch.
    if (action == SGGAMESERVER_LOG_ACTION_LOG) {
      if (key.equals("screen")) {
        String url = mScheme + mSGChannelHost + "/log-screen";
        JSONObject requestBody = new JSONObject();
        SGJsonUtil.putJSONObjectString(requestBody, "ScreenName", extra);

        // Online, the request is queued in the background and counts as sent at once; offline, it
        // is posted now and counts as sent only if a reply body comes back.
        if (!offline) {
          SGHttp.queueBgReq(url, "application/json", SGJsonUtil.stringifyJSONObject(requestBody), "utf-8");
          sent = true;
        }
        else {
          SGHttp http = SGHttp.getInstance();
          sent = null != http.httpPost(url, "application/json", SGJsonUtil.stringifyJSONObject(requestBody), "utf-8", null, null);
        }
      }
      else if (key.equals("event")) {
        String url = mScheme + mSGChannelHost + "/log-event";
        JSONObject requestBody;

        // extra must be the text of a JSON object; if it does not parse, nothing is sent and false
        // is returned. EventID is then set from value.
        requestBody = SGJsonUtil.createJSONObject(extra);
        if (requestBody == null) {
          return sent;
        }

        SGJsonUtil.putJSONObjectInt(requestBody, "EventID", value);
        if (offline) {
          SGHttp http = SGHttp.getInstance();
          sent = null != http.httpPost(url, "application/json", SGJsonUtil.stringifyJSONObject(requestBody), "utf-8", null, null);
        } else {
          SGHttp.queueBgReq(url, "application/json", SGJsonUtil.stringifyJSONObject(requestBody), "utf-8");
          sent = true;
        }
      }
    }
    return sent;
  }

  @Override
  public String getLogValue(String key, int defaultValue) {
    return defaultValue + ",";
  }

  @Override
  public String[] getTreasureList() {
    String[] treasureList = null;
    if (!"".equals(mSGOpenID)) {
      try {
        SGHttp http = SGHttp.getInstance();
        String url = mScheme + mPeepServerHost + "/get-treasure-list";
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("userID", "" + mSession.getUserID());
        postParams.put("gameKey", mSGGameKey);
        postParams.put("openID", mSGOpenID);        

        String body = http.httpPost(url, postParams, null, null);
        JSONObject json = new JSONObject(body);
        JSONArray treasures = SGJsonUtil.getJSONObjectArray(json, "treasures", null);
        if (treasures == null) {
          SGUtil.getInstance().logEx("U8SDK", "get treasure list failed");
        }
        else {
          treasureList = new String[treasures.length()];
          for (int i = 0; i < treasureList.length; ++i) {
            // Each entry becomes name=count, so gem and 3 give gem=3; a missing name, or a missing
            // or negative count, leaves an empty string at that index so positions still match the
            // array.
            JSONObject treasure = (JSONObject) treasures.get(i);
            String name = SGJsonUtil.getJSONObjectString(treasure, "name", null);
            int count = SGJsonUtil.getJSONObjectInt(treasure, "count", -1);
            if (name == null || count < 0) {
              treasureList[i] = "";
            }
            else {
              treasureList[i] = name + "=" + count;
            }
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return treasureList;
  }

  @Override
  public int incTreasure(String key, int count) {
    return -1;
  }
}
