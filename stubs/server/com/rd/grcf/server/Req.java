/*
 * Part of the stand-in for the lending site's backend: one request's parameters and uploaded files.
 */
package com.rd.grcf.server;

import java.util.HashMap;
import java.util.Map;

public class Req {

	public final Map<String, String> params = new HashMap<String, String>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();

	/** The parameter's value, trimmed; "" when it was not sent. */
	public String p(String name) {
		String v = params.get(name);
		return v == null ? "" : v.trim();
	}
}
