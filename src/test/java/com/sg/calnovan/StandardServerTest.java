/*
 * Exercises SGAgent against a running game server through SGGameServerStandard, logged in before
 * each test. The tests follow login, recovery and logout, game start and stop, product lists,
 * orders and their payment states, treasures, logged values, and extension methods that need a
 * login. Billing comes from U8Pay, which answers unpaid unless the test's helpers make it pay, so
 * payment outcomes depend on what the server is told through notifyPaid. The expected results are
 * checked against the recorded events and the reports and logs the server received.
 */
package com.sg.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/**
 * Jobs 3 to 11 and 15 through SGGameServerStandard and the stand-in game server.
 */
public class StandardServerTest extends AgentTestBase
{
	@Before
	public void logIn() throws Exception
	{
		// Every test here begins logged in as account 20001.
		logIn("com.sg.calnovan.SGGameServerStandard");
	}
	
	@Test
	public void logsInAndRecovers()
	{
		// Events 4 to 9 are the six steps of the login: channel login, auth, and then the game
		// server login.
		assertEquals(Arrays.asList(
				"usr initialized>logining op channel login",
				"usr logining>logined op success channel login",
				"usr logined>authenticating op auth",
				"usr authenticating>authenticated op success auth",
				"usr authenticated>logining game op game server login",
				"usr logining game>logined game op success game server login"), events.subList(4, 10));
		assertEquals("20001", agent.getAccount().getAccountID());
		assertEquals("player20001", agent.getAccount().getName());
		String token = agent.getSession().getRecoverToken();
		assertNotNull(token);
		// Logged in: neither a new login nor a new server suite is taken.
		assertFalse(agent.login());
		assertFalse(agent.setStartupParams("gameServerClass=com.sg.calnovan.SGGameServerPeep"));
		
		assertTrue(agent.logout());
		await("usr logouting>initialized op success channel logout");
		// A blank token is refused at once; U8User.recover hands the given token back with the
		// sign-in, so the token stays the same after recovery.
		assertFalse(agent.recover(" "));
		assertTrue(agent.recover(token));
		await("usr logining game>logined game op success game server login");
		assertEquals(token, agent.getSession().getRecoverToken());
	}
	
	@Test
	public void logsOutAndReportsUsage()
	{
		assertTrue(agent.logout());
		// Logout runs in two stages, first the game server and then the channel, and the state
		// ends at initialized.
		await("usr logined game>logouting game op game server logout");
		await("usr logouting game>logouted game op success game server logout");
		await("usr logouted game>logouting op channel logout");
		await("usr logouting>initialized op success channel logout");
		assertEquals(SGAgent.USRSTATE_INITIALIZED, agent.getUsrState());
		awaitServer(server.reports, "opType=2");
		// The trailing comma keeps this from matching a longer op type that starts with 4.
		awaitServer(server.reports, "opType=4,");
		assertTrue(server.reports.get(0).toString().contains("appID=1001"));
	}
	
	@Test
	public void startsAndStopsGame()
	{
		assertTrue(agent.startGame());
		await("job idle>starting game op start game");
		await("job starting game>idle op success start game");
		// Started already: answered at once, with no second notice to the server.
		assertTrue(agent.startGame());
		await("job starting game>idle op success start game");
		assertTrue(agent.stopGame());
		await("job stopping game>idle op success stop game");
		assertEquals(2, server.logs.size());
		assertTrue(server.logs.get(0).startsWith("20001 B "));
		assertTrue(server.logs.get(1).startsWith("20001 E "));
	}
	
	@Test
	public void listsProductsPushedAndPulled()
	{
		// With push on, all five products come as events, followed by "products end".
		assertTrue(agent.getProducts(null, true));
		await("products 5");
		assertEquals(Arrays.asList("product gift 0 5", "product gold60 600 60", "product vip30 2500 25", "product gold300 3000 300",
				"product gold330 3000 330", "products end"), settle().subList(0, 6));
		
		pushAll = false;
		agent.clearProducts();
		// With push off, only the count of the products matching "gold" is sent (3); each
		// wantProduct then pulls one product, and a pull after the end gives "product null".
		assertTrue(agent.getProducts("gold", false));
		await("products 3");
		assertEquals("job getting products>idle op success get products", settle().get(0));
		for (int i = 0; i < 3; i++)
			agent.wantProduct();
		assertEquals(Arrays.asList("product gold300 3000 300", "product gold60 600 60", "product gold330 3000 330", "products end"), settle());
		agent.wantProduct();
		assertEquals(Arrays.asList("product null"), settle());
	}
	
	@Test
	public void listsOrdersMatchedToProducts()
	{
		fetchProducts();
		agent.buyProduct("vip30", 1, null);
		// The order ID is the fourth space-separated word of the " ordered " event.
		String id = await(" ordered ").split(" ")[3];
		await("pay paying>idle op failure pay");
		assertTrue(agent.getOrderInfoList(null));
		await("orders 1");
		// The server only knows that the order was never paid for.
		await("order info " + id + " 30-day VIP generated");
		await("orders end");
	}
	
	@Test
	public void buyIsUnpaidUnlessBillingPays()
	{
		fetchProducts();
		// Billing answers unpaid by default, so this order goes ordering, ordered, paying, failed.
		assertTrue(agent.buyProduct("gold60", 1, "coins"));
		await("order gold60 1 null ordering null");
		await("pay idle>getting order op get order");
		await(" ordered null");
		await(" paying null");
		await(" failed null");
		await("pay paying>idle op failure pay");
		
		// Two polls of one unit each give the server time to be told of the payment.
		agent.setOrderStateCheckingIntervals(new int[] {1, 1});
		String id = buyPaid("gold60", 3);
		// Three gold60 cost 3 × 600 = 1800.
		awaitServer(server.reports, "money=1800");
		assertTrue(server.notifyPaid(id, 1800));
		await(" confirming null");
		await(" succeeded null");
		await(" delivering null");
		await(id + " delivered OK");
		await("pay delivering order>idle op success deliver order");
		agent.getTreasureList();
		// Delivery adds 3 × 60 = 180 coins.
		await("treasures [coins=180]");
	}
	
	@Test
	public void resumesAnOrder()
	{
		fetchProducts();
		// Only one poll, so the order is still unpaid when polling ends and is left accepted.
		agent.setOrderStateCheckingIntervals(new int[] {1});
		String id = buyPaid("gold60", 1);
		// Polled once and still unpaid: left accepted.
		await(" confirming null");
		await(id + " accepted null");
		await("pay getting order state>idle op success get order state");
		assertTrue(server.notifyPaid(id, 600));
		// An unknown order ID is refused; a known paid one is confirmed and delivered, and asking
		// again reports the delivery again.
		assertFalse(agent.getOrderState("unknown"));
		assertTrue(agent.getOrderState(id));
		await("pay idle>paid op get order state");
		await(id + " delivered OK");
		assertTrue(agent.getOrderState(id));
		await(id + " delivered OK");
	}
	
	@Test
	public void shortPaymentIsCheated()
	{
		fetchProducts();
		agent.setOrderStateCheckingIntervals(new int[] {1});
		String id = buyPaid("gold300", 1);
		// With a payment pending, exit is expected not to finish the activity.
		agent.exit();
		assertFalse(activity.isFinishing());
		// Paying 600 for gold300, which is priced at 3000, marks the order cheated.
		assertTrue(server.notifyPaid(id, 600));
		await(id + " cheated null");
		await("pay getting order state>idle op failure get order state");
	}
	
	@Test
	public void countsTreasures()
	{
		assertTrue(agent.incTreasure("gems", 3));
		await("treasure gems=3");
		// Taking away 5 from 3 fails, and the count stays at 3.
		assertTrue(agent.incTreasure("gems", -5));
		await("job increasing treasure count>idle op failure inc treasure");
		assertTrue(agent.getTreasureList());
		await("treasures [gems=3]");
	}
	
	@Test
	public void logsAndReadsLogValues()
	{
		assertTrue(agent.log('=', "level", 7, "reached level 7"));
		awaitServer(server.logs, "20001 = level 7 reached level 7");
		assertTrue(agent.getLogValue("level", 0));
		await("log value level 7 reached level 7");
		assertTrue(agent.getLogValue("missing", 5));
		// A missing key gives back the default 5 and empty text.
		await("log value missing 5 ");
	}
	
	@Test
	public void playerDetailsAreNotServed()
	{
		assertTrue(agent.getPlayerDetails());
		await("job idle>getting player details op get player details");
		await("job getting player details>idle op failure get player details");
	}
	
	@Test
	public void runsExtensionMethodsWhenLoggedIn()
	{
		assertTrue(agent.runExtMethod(null, "getHttpCookie").startsWith("*ssgsession="));
		// share is async, so without a request cookie it gives !c.
		assertEquals("!c", agent.runExtMethod(null, "share hi"));
		// An async call returns @s with the cookie, and the quoted words stay one argument; U8Ext
		// later answers with code 0 and the arguments joined by spaces.
		assertEquals("@sreq1", agent.runExtMethod("req1", "share \"hello world\" 2"));
		await("ext share 0 hello world 2");
	}
}
