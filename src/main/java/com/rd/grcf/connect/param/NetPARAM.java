/*
 * Wraps one named parameter and converts its value into something a request can carry.
 * getRetObject passes a String value through unchanged and otherwise calls getJSON. getJSON puts a
 * converted form of the value under the single key "value": a List becomes a JSONArray of strings,
 * and a NetVALUEList or NetValueObject becomes its own JSON form. The key field never appears in
 * the output.
 */
package com.rd.grcf.connect.param;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetPARAM {
    public String key = null;
    public Object value = null;

    public NetPARAM(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The result is the String itself, or the JSONObject from getJSON, which is null when building
     * it throws.
     */
    public Object getRetObject() {
        if (value instanceof String)
            return value;
        else
            return getJSON();
    }

    public JSONObject getJSON() {
        JSONObject ret_val = null;
        try {
            ret_val = new JSONObject();

            // A null value, or any type not tested below, matches no branch and yields an empty
            // JSONObject with no "value" key.
            if (this.value instanceof String) {
                ret_val.put("value", value);
            } else if (value instanceof List) {
                try {
                    if (value == null)
                        ret_val.put("value", null);
                    else {
                        JSONArray arr = new JSONArray();
                        Iterator iterator = ((List) value).iterator();
                        while (iterator.hasNext()) {
                            // Each element is cast to String, so the list must hold only strings.
                            arr.put((String) iterator.next());
                        }
                        ret_val.put("value", arr);
                    }
                } catch (JSONException e) {
                }
            } else if (value instanceof NetVALUEList) {
                NetVALUEList valueList = (NetVALUEList) value;
                ret_val.put("value", valueList.toJSONArray());
            } else if (value instanceof NetValueObject) {
                try {
                    NetValueObject valueObj = (NetValueObject) value;
                    ret_val.put("value", valueObj.toJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.d("ERROR", ex.getMessage());
            return null;
        }
        return ret_val;
    }
}
