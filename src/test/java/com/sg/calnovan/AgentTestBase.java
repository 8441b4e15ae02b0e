/*
 * Gives each test a new Activity and SGAgent before it runs. After it runs, the agent is
 * destroyed, the U8Pay paid flag is cleared and the server that logIn started is stopped. Each
 * game callback becomes one text line in events, while log text goes to logs. await scans events
 * forward from a cursor that moves past each match, so successive awaits must name lines in the
 * order they arrive. logIn, fetchProducts and buyPaid pair agent calls with the awaits that
 * confirm them, and settle returns whatever has not been awaited.
 */
package com.sg.calnovan;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.u8.sdk.plugin.U8Pay;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInGameServer;

/**
 * A game's side: creates SGAgent on an Activity, writes each callback as one line in events, and
 * idles the main looper until an awaited line comes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase implements SGAgent.SGClient
{
	protected Activity activity;
	protected SGAgent agent;
	/**
	 * Iteration locks the list explicitly, as a synchronized list requires.
	 */
	protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	protected final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Returned by onProductBegin, so a test can choose the answer the agent gets there.
	 */
	protected boolean pushAll = true;
	protected StandInGameServer server;
	/**
	 * Index of the first events line not yet consumed. await moves it just past its match, and
	 * settle moves it to the end.
	 */
	private int cursor;
	
	@Before
	public void startAgent()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		agent = new SGAgent();
		agent.onCreate(activity, this);
		// Consumes the init line, so later awaits can't match startup lines.
		await("usr initializing>initialized op success init");
	}
	
	@After
	public void stopAgent()
	{
		agent.onDestroy();
		// The paid flag lives on a singleton, so it is cleared here for the next test.
		U8Pay.getInstance().setPaid(false);
		if (server != null)
			server.stop();
	}
	
	/**
	 * Starts the stand-in game server (here, not in @BeforeClass, so that it gets Robolectric's TLS
	 * provider), points both game server classes at it, and logs in through serverClass.
	 */
	protected void logIn(String serverClass) throws Exception
	{
		server = StandInGameServer.start();
		// Points the host properties for both channel servers and for the game server at the local
		// server before logging in.
		System.setProperty("sgutil.standard_channel_server", server.host());
		System.setProperty("sgutil.zhimiao_channel_server", server.host());
		System.setProperty("sgutil.zhimiao_game_server", server.host());
		assertTrue(agent.setServerSuite(server.host(), null, serverClass, null));
		assertTrue(agent.login());
		await("usr logining game>logined game op success game server login");
	}
	
	/** Waits until the stand-in server's list holds an item that contains text. */
	protected String awaitServer(List<?> list, String text)
	{
		// Polls every 20 ms for up to 20 s. Unlike await, it does not idle the main looper while
		// it waits.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			synchronized (list) {
				for (Object o : list) {
					if (String.valueOf(o).contains(text))
						return String.valueOf(o);
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		fail("no \"" + text + "\" in " + list);
		return null;
	}
	
	protected void fetchProducts()
	{
		assertTrue(agent.getProducts(null, false));
		await("products end");
	}
	
	/** Buys buyNum with billing paid, and returns the order ID once the order is accepted. */
	protected String buyPaid(String productID, int buyNum)
	{
		// Sets U8Pay's paid flag; stopAgent clears it again.
		U8Pay.getInstance().setPaid(true);
		assertTrue(agent.buyProduct(productID, buyNum, "coins"));
		// Needs a fourth word that starts with O. "order gold60 3 O..." matches, but "order gold60
		// 3 null ..." does not.
		String line = await("order " + productID + " " + buyNum + " O");
		// Because of the cursor, this line must come after the order line.
		await(" accepted ");
		// In "order productID buyNum orderID payState dlvState", word 3 is the order ID. A product
		// ID with spaces would shift it.
		return line.split(" ")[3];
	}
	
	/** Returns the first line from the last one awaited on that contains text. */
	protected String await(String text)
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Runs the due main-looper tasks and advances the clock by 100 ms, so callbacks posted
			// to the main thread get delivered.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			synchronized (events) {
				for (int i = cursor; i < events.size(); i++) {
					if (events.get(i).contains(text)) {
						// A consumed line is never matched again, so two awaits for the same text
						// need two such lines.
						cursor = i + 1;
						return events.get(i);
					}
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		// Lists the cursor and every line, so a failure shows what arrived instead.
		fail("no \"" + text + "\" after line " + cursor + " of " + events);
		return null;
	}
	
	/** Idles a while and returns the lines that came after the last one awaited. */
	protected List<String> settle()
	{
		// Five rounds of 100 ms idling plus 100 ms of sleep, about half a second of both clock and
		// real time for late callbacks.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		synchronized (events) {
			List<String> rest = new ArrayList<String>(events.subList(cursor, events.size()));
			cursor = events.size();
			return rest;
		}
	}
	
	@Override
	public void onStateChange(int stateType, int oldState, int newState, int reason, int opCode)
	{
		// Form "type old>new reason op", for example "usr initializing>initialized op success
		// init". await matches it by substring.
		events.add(agent.getStateTypeName(stateType) + " " + agent.getStateName(stateType, oldState) + ">" + agent.getStateName(stateType, newState)
				+ " " + agent.getStateChangeReasonName(reason) + " " + agent.getOpName(opCode));
	}
	
	@Override
	public void onExtMethodNotification(String name, int code, String msg)
	{
		events.add("ext " + name + " " + code + " " + msg);
	}
	
	@Override
	public void onLog(String s)
	{
		logs.add(s);
	}
	
	@Override
	public void onLog(String s, String ps)
	{
		logs.add(s + ps);
	}
	
	@Override
	public boolean onProductBegin(int count)
	{
		events.add("products " + count);
		return pushAll;
	}
	
	@Override
	public void onProductEnd()
	{
		events.add("products end");
	}
	
	@Override
	public void onProductFound(UProduct p)
	{
		// Form "product id price coins", for example "product gold60 1999 60".
		events.add(p == null ? "product null" : "product " + p.getProductID() + " " + p.getPrice() + " " + p.getCoins());
	}
	
	@Override
	public boolean onOrderInfoBegin(int count)
	{
		events.add("orders " + count);
		return true;
	}
	
	@Override
	public void onOrderInfoEnd()
	{
		events.add("orders end");
	}
	
	@Override
	public void onOrderInfoFound(UOrder o)
	{
		events.add("order info " + o.getOrderTicket().getOrderID() + " " + o.getProduct().getProductName() + " " + o.getState());
	}
	
	@Override
	public void onOrderStateChange(String productId, int purchaseNum, String orderId, String payState, String dlvState)
	{
		// Null fields are written as "null", which the tests match, as in "order gift 1 null
		// failed null".
		events.add("order " + productId + " " + purchaseNum + " " + orderId + " " + payState + " " + dlvState);
	}
	
	@Override
	public void onTreasureListFound(String[] treasures)
	{
		// Arrays.toString gives "[coins=180]" for one entry, the form the tests await.
		events.add("treasures " + Arrays.toString(treasures));
	}
	
	@Override
	public void onTreasureChange(String treasure, int count)
	{
		events.add("treasure " + treasure + "=" + count);
	}
	
	@Override
	public void onLogValue(String key, int value, String msg)
	{
		events.add("log value " + key + " " + value + " " + msg);
	}
	
	@Override
	public void onPlayerDetails(String details)
	{
		events.add("details " + details);
	}
}
