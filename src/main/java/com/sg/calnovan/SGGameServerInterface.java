/*
 * Defines the contract a game-server backend offers its agent: setup through init, login and
 * logout, creating orders and checking or delivering them, starting and stopping a game, listing
 * products and orders, logging, and treasure queries. The char constants are the action codes that
 * callers pass as the first argument of log.
 */
package com.sg.calnovan;

import java.util.List;
import java.util.Map;

public interface SGGameServerInterface {
  public static final char SGGAMESERVER_LOG_ACTION_UPDATEVALUE = '=';
  public static final char SGGAMESERVER_LOG_ACTION_INCVALUE = '+';
  public static final char SGGAMESERVER_LOG_ACTION_DECVALUE = '-';
  /**
   * Has the same character as the update-value code, so the two actions cannot be told apart by
   * value.
   */
  public static final char SGGAMESERVER_LOG_ACTION_LOG = '=';
  public static final char SGGAMESERVER_LOG_ACTION_MAXVALUE = '>';
  public static final char SGGAMESERVER_LOG_ACTION_MINVALUE = '<';
  public static final char SGGAMESERVER_LOG_ACTION_LOGIN = 'I';
  public static final char SGGAMESERVER_LOG_ACTION_LOGOUT = 'O';
  public static final char SGGAMESERVER_LOG_ACTION_STARTGAME = 'B';
  public static final char SGGAMESERVER_LOG_ACTION_STOPGAME = 'E';

  public void init(SGAgent agent, Map<String, String> params, String initialCookie);
  public UAccount login();
  public String logout(UAccount account);

  public void notifyOrderAccepted(final String orderID, final String productID, int buyNum);
  public String getOrderState(final String orderID, final String productID, int buyNum);
  public String deliverOrder(final String orderID, final String productID, int buyNum);
  
  public boolean startGame();
  public boolean stopGame();

  public List<UProduct> getProductList(String filter);
  public UOrderTicket getOrder(UProduct product, UPayParams params);
  public List<UOrder> getOrderInfoList(String filter);
  
  public boolean log(char action, String key, int value, String text, boolean offline);
  public String getLogValue(String key, int defaultValue);
  public String[] getTreasureList();
  public int incTreasure(String key, int count);

  public String getPlayerDetails();
}
