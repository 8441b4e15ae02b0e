package com.sg.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import standin.StandInGameServer;

/**
 * Jobs 3 to 11 and 15 through SGGameServerStandard and the stand-in game server.
 */
public class StandardServerTest extends AgentTestBase
{
	private static StandInGameServer server;
	
	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}
	
	@Before
	public void logIn() throws Exception
	{
		// Started here, not in @BeforeClass, so that it gets Robolectric's TLS provider.
		if (server == null)
			server = StandInGameServer.start();
		System.setProperty("sgutil.standard_channel_server", server.host());
		assertTrue(agent.setServerSuite(server.host(), null, "com.sg.calnovan.SGGameServerStandard", null));
		assertTrue(agent.login());
		await("usr logining game>logined game op success game server login");
	}
	
	@Test
	public void logsIn()
	{
		assertEquals("20001", agent.getAccount().getAccountID());
		assertEquals("sg-7731", agent.getSession().getSdkUserID());
	}
}
