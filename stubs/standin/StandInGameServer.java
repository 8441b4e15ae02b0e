/*
 * Stand-in for the game's server, which can not be had here: one HTTPS server on 127.0.0.1 that
 * answers every path that SGGameServerStandard (/gs/game/*.php) and SGGameServerPeep (the channel
 * and game hosts) call, and the analytics reports that UTracker sends, from the request and its own
 * in-memory state. The product catalogue is read from products.json. An order stays "generated"
 * until notifyPaid, the channel's payment notice, marks it paid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInGameServer implements HttpHandler
{
	private static class User {
		String username;
		String openID = "";
		String gameKey = "";
		String recoverToken = "";
		boolean online;
		Map<String, Integer> treasures = new LinkedHashMap<String, Integer>();
		Map<String, Integer> values = new HashMap<String, Integer>();
		Map<String, String> messages = new HashMap<String, String>();
	}
	
	private static class Order {
		String orderID;
		String userID;
		JSONObject product;
		int buyNum;
		String state = "generated";
		long generatedTime = System.currentTimeMillis();
		long completedTime;
		long deliveredTime;
	}
	
	/** The catalogue, in the fields of products.json; prices are in hundredths. */
	public final List<JSONObject> products = new ArrayList<JSONObject>();
	/** Each log entry, screen and event received, as one line. */
	public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
	/** Each analytics report received. */
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	
	private final Map<String, User> mUsers = new HashMap<String, User>();
	private final Map<String, Order> mOrders = new LinkedHashMap<String, Order>();
	private HttpsServer mServer;
	private int mOrderSeq;
	
	/**
	 * Starts on a free port, with the key store named by the javax.net.ssl.trustStore properties.
	 */
	public static StandInGameServer start() throws Exception
	{
		StandInGameServer gs = new StandInGameServer();
		JSONArray arr = new JSONArray(readAll(StandInGameServer.class.getClassLoader().getResourceAsStream("products.json")));
		for (int i = 0; i < arr.length(); i++)
			gs.products.add(arr.getJSONObject(i));
		
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream is = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
		ks.load(is, password);
		is.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		
		gs.mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gs.mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		gs.mServer.createContext("/", gs);
		gs.mServer.start();
		return gs;
	}
	
	/** "localhost:port", the form that the sgutil.* system properties and setServerSuite take. */
	public String host()
	{
		return "localhost:" + mServer.getAddress().getPort();
	}
	
	public void stop()
	{
		mServer.stop(0);
	}
	
	/**
	 * The payment notice for an order: paid in full it succeeds, paid short it is cheated. Returns
	 * false for an unknown order or one that is no longer waiting for payment.
	 */
	public synchronized boolean notifyPaid(String orderID, int amount)
	{
		Order order = mOrders.get(orderID);
		if (order == null || !order.state.equals("generated"))
			return false;
		order.state = (amount >= order.product.optInt("price") * order.buyNum) ? "succeeded" : "cheated";
		order.completedTime = System.currentTimeMillis();
		return true;
	}
	
	@Override
	public synchronized void handle(HttpExchange ex)
	{
		try {
			Map<String, String> p = new HashMap<String, String>();
			String body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			decode(ex.getRequestURI().getRawQuery(), p);
			if (type == null || !type.startsWith("application/json"))
				decode(body, p);
			
			JSONObject answer = answer(ex.getRequestURI().getPath(), p, body, ex);
			byte[] out = (answer == null) ? new byte[0] : answer.toString().getBytes("utf-8");
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}
	
	private static String readAll(InputStream is)
	{
		Scanner sc = new Scanner(is, "utf-8").useDelimiter("\\A");
		return sc.hasNext() ? sc.next() : "";
	}
	
	private static void decode(String query, Map<String, String> p) throws Exception
	{
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(pair.substring(0, i), "utf-8"), URLDecoder.decode(pair.substring(i + 1), "utf-8"));
		}
	}
	
	private static JSONObject state(String state) throws Exception
	{
		return new JSONObject().put("state", state);
	}
	
	private static JSONObject ok(JSONObject data) throws Exception
	{
		return state("OK").put("data", data);
	}
	
	private static boolean matches(String filter, String value)
	{
		return filter == null || filter.isEmpty() || value.contains(filter);
	}
	
	private JSONObject findProduct(String productID)
	{
		for (JSONObject product : products) {
			if (product.optString("productID").equals(productID))
				return product;
		}
		return null;
	}
	
	private JSONObject answer(String path, Map<String, String> p, String body, HttpExchange ex) throws Exception
	{
		String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
		if (path.equals("/user/analytics")) {
			reports.add(p);
			return state("OK");
		}
		
		if (name.equals("get_app_products") || name.equals("listgoods")) {
			JSONArray arr = new JSONArray();
			for (JSONObject product : products) {
				String id = product.optString("productID");
				if (name.equals("listgoods")) {
					String channel = p.get("channel");
					arr.put(new JSONObject().put("id", id).put("name", product.optString("productName")).put("productid", product.optString("productDesc"))
							.put("price", product.optInt("price") / 100.0).put("gold", product.optInt("coins"))
							.put("channelid", channel + "." + id).put("channelname", channel + " " + product.optString("productName")));
				} else if (matches(p.get("filter"), id)) {
					arr.put(new JSONObject(product.toString()).put("appID", p.get("g")).put("appName", "game " + p.get("g")));
				}
			}
			return new JSONObject().put("products", arr);
		}
		
		if (name.equals("log-screen") || name.equals("log-event")) {
			logs.add(name.substring(4) + " " + new JSONObject(body));
			return state("OK");
		}
		
		if (name.equals("get-member-details")) {
			for (Map.Entry<String, User> e : mUsers.entrySet()) {
				User u = e.getValue();
				if (u.recoverToken.equals(p.get("token")))
					return new JSONObject().put("userID", e.getKey()).put("username", u.username).put("openID", u.openID).put("treasures", new JSONObject(u.treasures));
			}
			return null;
		}
		
		String userID = p.get("userID");
		if (userID == null)
			return null;
		
		if (name.equals("login") || name.equals("u8-gameserver-login")) {
			if (p.get("token") == null || p.get("token").isEmpty())
				return state("BAD_TOKEN");
			User u = mUsers.get(userID);
			if (u == null) {
				u = new User();
				u.username = (p.get("username") != null) ? p.get("username") : "player" + userID;
				mUsers.put(userID, u);
			}
			u.online = true;
			u.recoverToken = UUID.randomUUID().toString();
			ex.getResponseHeaders().add("Set-Cookie", "sgsession=" + u.recoverToken + "; Path=/");
			JSONObject data = new JSONObject().put("userID", userID).put("username", u.username);
			if (name.equals("u8-gameserver-login")) {
				// Only the SG channel's own users have an openID.
				u.openID = "SG".equals(p.get("channelName")) ? p.get("channelUserID") : "";
				u.gameKey = p.get("appID");
				data.put("openID", u.openID).put("token", u.recoverToken).put("SGGameKey", u.gameKey);
			}
			return ok(data);
		}
		
		User u = mUsers.get(userID);
		if (u == null || !u.online)
			return state("NO_USER");
		if (p.containsKey("openID") && !u.openID.equals(p.get("openID")))
			return state("BAD_OPENID");
		
		if (name.equals("logout") || name.equals("u8-gameserver-logout")) {
			u.online = false;
			return state("OK");
		}
		
		if (name.equals("log")) {
			String key = p.get("key");
			int value = Integer.parseInt(p.get("value"));
			switch (p.get("action").charAt(0)) {
			case '=':
				u.values.put(key, value);
				u.messages.put(key, p.get("message"));
				break;
			case '+':
				u.values.merge(key, value, Integer::sum);
				break;
			case '-':
				u.values.merge(key, -value, Integer::sum);
				break;
			case '>':
				u.values.merge(key, value, Math::max);
				break;
			case '<':
				u.values.merge(key, value, Math::min);
				break;
			}
			logs.add(userID + " " + p.get("action") + " " + key + " " + value + " " + p.get("message"));
			return state("OK");
		}
		
		if (name.equals("log_value")) {
			Integer value = u.values.get(p.get("key"));
			if (value == null)
				return state("NO_KEY");
			String msg = u.messages.get(p.get("key"));
			return ok(new JSONObject().put("value", value).put("msg", msg == null ? "" : msg));
		}
		
		if (name.equals("get_user_treasures") || name.equals("get-treasure-list")) {
			if (p.containsKey("gameKey") && !u.gameKey.equals(p.get("gameKey")))
				return state("BAD_GAMEKEY");
			JSONArray arr = new JSONArray();
			for (Map.Entry<String, Integer> e : u.treasures.entrySet())
				arr.put(new JSONObject().put("name", e.getKey()).put("count", e.getValue()));
			return new JSONObject().put("treasures", arr);
		}
		
		if (name.equals("inc_user_treasure")) {
			int count = u.treasures.getOrDefault(p.get("name"), 0) + Integer.parseInt(p.get("value"));
			if (count < 0)
				return state("NOT_ENOUGH");
			u.treasures.put(p.get("name"), count);
			return ok(new JSONObject().put("count", count));
		}
		
		if (name.equals("get_order") || name.equals("create-u8order")) {
			JSONObject product = findProduct(p.get("productID"));
			if (product == null)
				return state("NO_PRODUCT");
			Order order = new Order();
			order.orderID = "O" + order.generatedTime + "-" + (++mOrderSeq);
			order.userID = userID;
			order.product = product;
			order.buyNum = Integer.parseInt(p.get("buyNum"));
			mOrders.put(order.orderID, order);
			return ok(new JSONObject().put("orderID", order.orderID).put("extension", "uid=" + userID));
		}
		
		if (name.equals("get_user_orders")) {
			JSONArray arr = new JSONArray();
			for (Order order : mOrders.values()) {
				String productID = order.product.optString("productID");
				if (order.userID.equals(userID) && matches(p.get("filter"), productID)) {
					arr.put(new JSONObject().put("orderID", order.orderID).put("orderExtention", "uid=" + userID).put("state", order.state)
							.put("productID", productID).put("buyNum", order.buyNum).put("generatedTime", order.generatedTime)
							.put("completedTime", order.completedTime).put("deliveredTime", order.deliveredTime));
				}
			}
			return new JSONObject().put("orders", arr);
		}
		
		Order order = mOrders.get(p.get("orderID"));
		if (order == null || !order.userID.equals(userID))
			return state("NO_ORDER");
		
		if (name.equals("get_order_state") || name.equals("get-u8order-state"))
			return ok(new JSONObject().put("orderState", order.state));
		
		if (name.equals("dlv_order") || name.equals("deliver-u8order")) {
			if (!order.state.equals("succeeded"))
				return state(order.state.equals("delivered") ? "DELIVERED" : "NOT_PAID");
			int coins = u.treasures.merge("coins", order.product.optInt("coins") * order.buyNum, Integer::sum);
			order.state = "delivered";
			order.deliveredTime = System.currentTimeMillis();
			return ok(new JSONObject().put("orderID", order.orderID).put("coins", coins));
		}
		
		return null;
	}
}
