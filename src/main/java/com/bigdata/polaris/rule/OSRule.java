/*
 * Maps a user-agent string to an OS code by case-sensitive substring checks, or returns null when
 * none match.
 */
package com.bigdata.polaris.rule;

public class OSRule {
	public static Integer getOS(String ua) {
		if (ua == null || ua.isEmpty())
			return null;

		// This must come before the Windows check, which would otherwise claim these agents as 1.
		if (ua.contains("Windows Phone"))
			return 4;

		if (ua.contains("Windows"))
			return 1;

		if (ua.contains("Android") || ua.contains("android")
				|| ua.contains("okhttp") || ua.contains("OKHTTP")
				|| ua.contains("OkHttp"))
			return 2;

		if (ua.contains("iPhone") || ua.contains("iphone") || ua.contains("iPad")
				|| ua.contains("iOS") || ua.contains("CFNetwork"))
			return 3;

		if (ua.contains("Mac OS X"))
			return 5;

		if (ua.contains("Linux"))
			return 6;

		return null;
	}
}
