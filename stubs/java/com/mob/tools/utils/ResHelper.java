/* Stand-in for the maker's tools library helpers, which no registry serves. */
package com.mob.tools.utils;

import android.os.Bundle;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ResHelper {
	public static long parseLong(String value) {
		return Long.parseLong(value);
	}

	/** "1990-3-15" gives the epoch millis of that day. */
	public static long dateStrToLong(String date) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
	}

	/** The parameters of the URL's query and fragment, decoded. */
	public static Bundle urlToBundle(String url) {
		Bundle values = new Bundle();
		for (String pair : url.replaceFirst("^[^?#]*", "").split("[?&#]")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.putString(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}
}
