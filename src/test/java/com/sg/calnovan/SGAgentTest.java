/*
 * Exercises SGAgent without a game server: start-up, choosing a server suite, extension methods,
 * the names of states and ops, fixed channel facts, and shutdown. Each test starts from the agent
 * and the recorded events that AgentTestBase sets up. The extension results follow the table of
 * names and property bits in U8Ext. The last test walks the activity callbacks through to destroy
 * and then checks that no background job thread is left.
 */
package com.sg.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.u8.sdk.SDKParams;

import org.junit.Test;

/**
 * Jobs 1, 2, 13, 14 and 16: those that need no game server.
 */
public class SGAgentTest extends AgentTestBase
{
	@Test
	public void startsTheSdk()
	{
		// The first recorded event is the agent's own start, from idle to initializing.
		assertEquals("usr idle>initializing op init", events.get(0));
		assertEquals(SGAgent.USRSTATE_INITIALIZED, agent.getUsrState());
	}
	
	@Test
	public void choosesServers()
	{
		SDKParams params = SGUtil.getInstance().getSDKParams();
		assertEquals("localhost", agent.getServerHost());
		// Startup params are a query string naming the game server class; an empty value, as for
		// location here, is still accepted.
		assertTrue(agent.setStartupParams("gameServerClass=com.sg.calnovan.SGGameServerStandard&location="));
		assertTrue(agent.getGameServer() instanceof SGGameServerStandard);
		
		assertTrue(agent.setServerSuite("auth.test:8443", "channel.test", "com.sg.calnovan.SGGameServerPeep", "a=1"));
		assertTrue(agent.getGameServer() instanceof SGGameServerPeep);
		assertEquals("auth.test", agent.getServerHost());
		assertEquals("https://auth.test:8443/user/analytics", params.getString("U8_ANALYTICS_URL"));
		assertEquals("channel.test", params.getString("U8_CHANNEL_SERVER_HOST"));
		
		// An unknown class or a null string is refused, and the server chosen before stays in
		// place.
		assertFalse(agent.setStartupParams("gameServerClass=com.sg.calnovan.NoSuchServer"));
		assertFalse(agent.setStartupParams(null));
		assertTrue(agent.getGameServer() instanceof SGGameServerPeep);
		agent.restoreServerSuite();
		assertTrue(agent.getGameServer() instanceof SGGameServerPeep);
	}
	
	@Test
	public void loginNeedsAGameServer()
	{
		assertTrue(agent.login());
		await("usr logining>initialized op failure channel login");
	}
	
	@Test
	public void runsExtensionMethods()
	{
		// Results start with * for success, then a type letter: s for a string, v for void, n for
		// null; "SG" is the U8_CHANNEL_NAME parameter.
		assertEquals("*sSG", agent.runExtMethod(null, "getChannelName"));
		assertEquals("*v", agent.runExtMethod("ignored", "clearHttpCookie"));
		// No cookies are stored yet, so U8Ext gives null and the agent answers *n.
		assertEquals("*n", agent.runExtMethod(null, "getHttpCookie"));
		// A blank name gives !e and a name U8Ext does not list gives !b.
		assertEquals("!e", agent.runExtMethod(null, "  "));
		assertEquals("!b", agent.runExtMethod(null, "noSuchMethod"));
		// share (22) and startGameRaw (16) both carry the login bit 16, and no one is logged in
		// here, so both give !i.
		assertEquals("!i", agent.runExtMethod("req", "share x"));
		assertEquals("!i", agent.runExtMethod(null, "startGameRaw"));
		// A leading ? asks for the signature and property bits: 22 is login 16 + args 4 + async 2.
		assertEquals("*sString share(String cookie, String ... args)=22", agent.runExtMethod(null, "?share"));
		assertEquals("*s", agent.runExtMethod(null, "?noSuchMethod"));
		// A bare ? (outer spaces trimmed) lists every method sorted by name, one per line with a
		// newline after each, not in U8Ext's table order.
		assertEquals("*svoid clearHttpCookie()=1\nString getChannelName()=0\nString getHttpCookie()=0\n"
				+ "String share(String cookie, String ... args)=22\nString startGameRaw()=16\nString stopGameRaw()=16\n", agent.runExtMethod(null, " ?"));
	}
	
	@Test
	public void namesStatesAndFacts()
	{
		assertEquals("getting player details", agent.getStateName(SGAgent.STATE_TYPE_JOB, SGAgent.JOBSTATE_GETTINGPLAYERDETAILS));
		assertEquals("got player details", agent.getStateName(SGAgent.STATE_TYPE_JOB, SGAgent.JOBSTATE_GOTPLAYERDETAILS));
		assertEquals("got log value", agent.getStateName(SGAgent.STATE_TYPE_JOB, SGAgent.JOBSTATE_GOTLOGVALUE));
		assertEquals("delivering order", agent.getStateName(SGAgent.STATE_TYPE_PAY, SGAgent.PAYSTATE_DLVINGORDER));
		assertEquals("error", agent.getStateName(SGAgent.STATE_TYPE_USR, SGAgent.USRSTATE_ERROR));
		// State type 7 has no name, and state 0 under it is still expected to read "error".
		assertEquals("error", agent.getStateName(7, 0));
		assertEquals("pay", agent.getStateTypeName(SGAgent.STATE_TYPE_PAY));
		assertEquals("unknown", agent.getStateTypeName(7));
		assertEquals("op canceled", agent.getStateChangeReasonName(SGAgent.STATE_CHANGE_REASON_OP_CANCELED));
		assertEquals("unknown", agent.getStateChangeReasonName(-1));
		assertEquals("get player details", agent.getOpName(SGAgent.OP_GETPLAYERDETAILS));
		assertEquals("unknown", agent.getOpName(19 + 1));
		
		assertEquals("SG", agent.getChannelName());
		assertEquals(10, agent.getChannelID());
		assertEquals(1001, agent.getAppID());
		assertTrue(agent.getLoginExtensionMap().isEmpty());
		assertFalse(agent.isRepackaged());
		assertTrue(agent.isLogoutSupported());
		assertEquals("com.u8.sdk.impl.SimpleDefaultUser", agent.getUserPluginClassName());
		// The random string uses only digits and lowercase letters; a negative length gives an
		// empty string, not an exception.
		assertTrue(agent.createRandomString(16).matches("[0-9a-z]{16}"));
		assertEquals("", agent.createRandomString(-1));
		assertNull(agent.getProductByOrderID("none"));
	}
	
	@Test
	public void leavesInAStableState()
	{
		agent.onStart();
		agent.onResume();
		agent.onBackPressed();
		agent.onPause();
		agent.onStop();
		agent.onRestart();
		agent.onNewIntent(null);
		agent.onActivityResult(1, 0, null);
		agent.onRequestPermissionsResult(1, new String[0], new int[0]);
		// U8User.exit finishes the activity that U8SDK.init was given.
		agent.exit();
		assertTrue(activity.isFinishing());
		agent.onDestroy();
		// Once destroyed, the agent refuses new background requests.
		assertFalse(SGHttp.queueBgReq("https://localhost/", null, false));
		// The background job thread ends at destroy, not left waiting for a job.
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to five seconds, yielding, because the thread ends on its own after
		// destroy.
		while (bgJobThreads() > 0 && System.currentTimeMillis() < end)
			Thread.yield();
		assertEquals(0, bgJobThreads());
	}
	
	/**
	 * Counts, over all live threads, the stack frames of a method named getBgJob; a thread with
	 * that method twice on its stack counts twice, which is harmless since the test only needs
	 * zero.
	 */
	private static int bgJobThreads()
	{
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getMethodName().equals("getBgJob"))
					count++;
			}
		}
		return count;
	}
}
