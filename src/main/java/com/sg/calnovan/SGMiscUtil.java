package com.sg.calnovan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SGMiscUtil
{
	/**
	 * "a=1&b=2" with separator "&" gives {a=1, b=2}. A pair without '=' maps to "". Null or ""
	 * gives an empty map.
	 */
	public static Map<String, String> convertQueryToMap(String query, String separator)
	{
		Map<String, String> map = new HashMap<String, String>();
		
		if (query != null) {
			for (String pair : query.split(Pattern.quote(separator))) {
				int i = pair.indexOf('=');
				String key = (i < 0) ? pair : pair.substring(0, i);
				if (!key.trim().isEmpty())
					map.put(key.trim(), (i < 0) ? "" : pair.substring(i + 1));
			}
		}
		
		return map;
	}
}
