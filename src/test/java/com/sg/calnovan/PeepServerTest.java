/*
 * Runs SGGameServerPeep through AgentTestBase. Each test logs in with it, calls an agent method,
 * then awaits the resulting lines or reads what StandInGameServer recorded. Several tests confirm
 * which jobs end in "op failure" for this class. The last test changes the SDK's channel name from
 * "SG" and expects game-server calls to fail.
 */
package com.sg.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.u8.sdk.plugin.U8Pay;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/**
 * Jobs 3 to 12 through SGGameServerPeep on the "SG" channel, as far as that class serves them.
 */
public class PeepServerTest extends AgentTestBase
{
	private static final String PEEP = "com.sg.calnovan.SGGameServerPeep";
	
	@Test
	public void logsInAndOut() throws Exception
	{
		logIn(PEEP);
		// The account ID and the uid login extension are the values StandInGameServer answers on
		// login.
		assertEquals("20001", agent.getAccount().getAccountID());
		assertEquals("sg-7731", agent.getLoginExtensionMap().get("uid"));
		assertTrue(agent.logout());
		// Logout produces two lines in order: the game server logout first, then the channel
		// logout back to initialized.
		await("usr logouting game>logouted game op success game server logout");
		await("usr logouting>initialized op success channel logout");
	}
	
	@Test
	public void startsAndStopsGameThroughExtensionMethods() throws Exception
	{
		logIn(PEEP);
		assertTrue(agent.startGame());
		await("job starting game>idle op success start game");
		assertTrue(agent.stopGame());
		await("job stopping game>idle op success stop game");
	}
	
	@Test
	public void listsProductsInHundredths() throws Exception
	{
		logIn(PEEP);
		// Adds a product whose ID is a single space. The listing drops it, so the count is 5.
		server.products.add(new JSONObject().put("productID", " ").put("productName", "withdrawn").put("price", 100));
		// Changes the second product's price; the check below expects gold60 at exactly 1999.
		server.products.get(1).put("price", 1999);
		assertTrue(agent.getProducts(null, true));
		await("products 5");
		// Coins only for the gold product ids; the blank id is dropped; 19.99 is 1999, not 1998.
		assertEquals(Arrays.asList("product gift 0 0", "product gold60 1999 60", "product vip30 2500 0", "product gold300 3000 300",
				"product gold330 3000 330", "products end"), settle().subList(0, 6));
		assertTrue(agent.getOrderInfoList(null));
		// This class does not serve the order list, so the job ends in failure.
		await("job getting order list>idle op failure get order info list");
	}
	
	@Test
	public void buysThroughDeliveryAndCountsTreasures() throws Exception
	{
		logIn(PEEP);
		fetchProducts();
		assertTrue(agent.buyProduct("gift", 1, null));
		// This purchase fails with a null order ID and delivery state, and the pay job then
		// reports failure.
		await("order gift 1 null failed null");
		await("pay getting order>idle op failure get order");
		
		// Sets the shortest checking intervals, so the delivery is seen soon.
		agent.setOrderStateCheckingIntervals(new int[] {1, 1});
		String id = buyPaid("gold60", 3);
		assertTrue(server.notifyPaid(id, 1800));
		String line = await(id + " delivered OK/");
		// 3 gold60 at 60 coins each gives 180 coins, as reported in the delivered line's JSON.
		assertEquals(180, new JSONObject(line.substring(line.indexOf("OK/") + 3)).getJSONObject("data").getInt("coins"));
		assertTrue(agent.getTreasureList());
		await("treasures [coins=180]");
		assertTrue(agent.incTreasure("coins", 1));
		await("job increasing treasure count>idle op failure inc treasure");
	}
	
	@Test
	public void logsScreensAndEvents() throws Exception
	{
		logIn(PEEP);
		// Of these three calls, only the screen and the JSON event reach the server, so logs holds
		// 2 entries. The screen name arrives wrapped as ScreenName, and the event carries 7 as
		// EventID.
		assertTrue(agent.log('=', "event", 8, "not json"));
		assertTrue(agent.log('=', "screen", 0, "MainMenu"));
		assertTrue(agent.log('=', "event", 7, "{\"level\":3}"));
		awaitServer(server.logs, "screen {\"ScreenName\":\"MainMenu\"}");
		String event = awaitServer(server.logs, "event ");
		// substring(6) skips "event " to reach the JSON.
		assertEquals(7, new JSONObject(event.substring(6)).getInt("EventID"));
		assertEquals(2, server.logs.size());
		assertTrue(agent.getLogValue("score", 5));
		await("log value score 5 ");
	}
	
	@Test
	public void getsPlayerDetails() throws Exception
	{
		logIn(PEEP);
		assertTrue(agent.getPlayerDetails());
		String line = await("details {");
		// substring(8) skips "details " to reach the JSON.
		assertEquals("sg-7731", new JSONObject(line.substring(8)).getString("openID"));
	}
	
	@Test
	public void otherChannelsSkipTheGameServer() throws Exception
	{
		// Changes the channel name in the singleton's SDK params before login.
		SGUtil.getInstance().getSDKParams().put("U8_CHANNEL_NAME", "Other");
		logIn(PEEP);
		assertTrue(agent.getTreasureList());
		await("job getting treasure list>idle op failure get treasure list");
		fetchProducts();
		U8Pay.getInstance().setPaid(true);
		assertTrue(agent.buyProduct("gold60", 1, null));
		// Even with the paid flag set, the purchase fails with no order ID.
		await("order gold60 1 null failed null");
	}
}
