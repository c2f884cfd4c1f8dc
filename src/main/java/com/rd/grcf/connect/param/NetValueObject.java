/*
 * Lets a value turn itself into a JSONObject, throwing JSONException when it cannot.
 */
package com.rd.grcf.connect.param;

import org.json.JSONException;
import org.json.JSONObject;

public interface NetValueObject {

	public JSONObject toJSONObject() throws JSONException;
}
