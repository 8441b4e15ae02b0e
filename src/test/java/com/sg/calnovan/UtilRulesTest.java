/*
 * Checks the helper rules the agent and game servers rely on, without an agent. JSON reads fall
 * back to a default, query strings become maps, regMatch gives a Matcher or null, and HTTP
 * failures of any kind give null. Only the HTTP test starts a game server, and it stops it before
 * the final check.
 */
package com.sg.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.StandInGameServer;

/**
 * The rules that the game servers and SGAgent rest on: JSON reads, query maps, matches, and HTTP
 * failures.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest
{
	@Test
	public void jsonReadsFallBackToTheDefault() throws Exception
	{
		JSONObject obj = new JSONObject("{\"empty\":\"\",\"null\":null,\"name\":\"x\",\"num\":\"7\",\"list\":[1]}");
		// Empty text, JSON null, a missing key and a null object all give the default.
		assertEquals("d", SGJsonUtil.getJSONObjectString(obj, "empty", "d"));
		assertEquals("d", SGJsonUtil.getJSONObjectString(obj, "null", "d"));
		assertEquals("d", SGJsonUtil.getJSONObjectString(obj, "missing", "d"));
		assertEquals("d", SGJsonUtil.getJSONObjectString(null, "name", "d"));
		assertEquals("x", SGJsonUtil.getJSONObjectString(obj, "name", "d"));
		// Number text such as "7" is parsed, while text that is not a number, such as "x", gives
		// the default 3.
		assertEquals(7, SGJsonUtil.getJSONObjectInt(obj, "num", 0));
		assertEquals(3, SGJsonUtil.getJSONObjectInt(obj, "name", 3));
		assertEquals(2L, SGJsonUtil.getJSONObjectLong(obj, "empty", 2L));
		assertNull(SGJsonUtil.getJSONObjectArray(obj, "name", null));
		assertNull(SGJsonUtil.getJSONArrayObject(new JSONArray("[1]"), 0, null));
		// A value of the wrong JSON type gives the default rather than throwing.
		assertNull(SGJsonUtil.getJSONObjectObject(obj, "list", null));
		assertNull(SGJsonUtil.createJSONObject("not json"));
		assertNull(SGJsonUtil.createJSONObject(null));
	}
	
	@Test
	public void queriesBecomeMaps()
	{
		assertTrue(SGMiscUtil.convertQueryToMap(null, "&").isEmpty());
		assertTrue(SGMiscUtil.convertQueryToMap("", "&").isEmpty());
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("a", "1");
		expected.put("b", "");
		expected.put("c", "x=y");
		// A part without = maps to an empty value, and only the first = splits, so c maps to x=y.
		assertEquals(expected, SGMiscUtil.convertQueryToMap("a=1&b&c=x=y", "&"));
	}
	
	@Test
	public void regMatchGivesTheMatcherOrNull()
	{
		assertEquals("host", SGRegUtil.regMatch("://([^:/]+)", "https://host:1/p").group(1));
		// ^ anchors at the start, so leading spaces fail, and HTTPS does not match lowercase
		// https; with true, the \s* pattern matches.
		assertNull(SGRegUtil.regMatch("^https?://", "  HTTPS://x"));
		assertTrue(SGRegUtil.regMatch("^\\s*https?://", "  HTTPS://x", true) != null);
	}
	
	@Test
	public void httpFailuresGiveNull() throws Exception
	{
		StandInGameServer server = StandInGameServer.start();
		try {
			SGHttp http = SGHttp.getInstance();
			assertTrue(http.httpGet("https://" + server.host() + "/listgoods", null, null, null).contains("\"products\""));
			// An unknown path, an unknown charset and, after stop, a refused connection all give
			// null.
			assertNull(http.httpGet("https://" + server.host() + "/no-such-path", null, null, null));
			assertNull(http.httpPost("https://" + server.host() + "/u8-gameserver-login", "application/json", "{}", "no-such-charset", null, null));
		} finally {
			server.stop();
		}
		assertNull(SGHttp.getInstance().httpGet("https://" + server.host() + "/listgoods", null, null, null));
	}
}
