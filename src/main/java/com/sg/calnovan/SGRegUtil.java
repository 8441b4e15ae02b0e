package com.sg.calnovan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SGRegUtil
{
	public static Matcher regMatch(String regex, String s)
	{
		return regMatch(regex, s, false);
	}
	
	/**
	 * Returns the matcher after its first successful find(), so that its groups can be read, or
	 * null when nothing matches.
	 */
	public static Matcher regMatch(String regex, String s, boolean ignoreCase)
	{
		Matcher m = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(s);
		return m.find() ? m : null;
	}
}
