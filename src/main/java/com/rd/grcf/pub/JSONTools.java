/*
 * Turns the "mobileUser" array of a JSON reply into nested Java lists and maps and stores the
 * result in the static returnValue. parseFromJSON starts the walk, and parseStruct2List and
 * parseStruct2Map call each other for nested arrays and objects. Strings are kept, the
 * "downloaded" key is renamed to "content" as text, and other value types are dropped; for example
 * [{"name":"a","age":3,"downloaded":5}] becomes a list holding a map of name "a" and content "5".
 */
package com.rd.grcf.pub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTools {
	
	public static String serviceCode = null;
	/**
	 * Static, so every caller sees the last parseFromJSON result, and each call overwrites it.
	 */
	public static List<Object> returnValue = null;

    public static String productid = null;
	
	/**
	 * Reads the static result, so it answers for the last parse, whatever instance it is called
	 * on.
	 */
	public boolean isEmpty() {
        boolean empty = false;
		if (null == JSONTools.returnValue
                || JSONTools.returnValue.isEmpty()) {
            empty = true;
        }
		return empty;
	}

	private static void parseStruct2Map(JSONObject itemJson, Map<String, Object> returnMap) {
		try {
			for (Iterator<String> iter = itemJson.keys(); iter.hasNext();) {
				String itemKey = iter.next();
				Object itemvalue = itemJson.get(itemKey);
				if (itemKey.equals("downloaded")) {
					// Unlike other keys, any type is kept here as its text, so a JSON null becomes
					// the string "null".
					returnMap.put("content", (itemvalue == null) ? null : itemvalue.toString());
				} else if (itemvalue instanceof String) {
					returnMap.put(itemKey, itemvalue);
				} else if (itemvalue instanceof JSONArray) {
					List<Object> retuensubList = new ArrayList<Object>();
					returnMap.put(itemKey, retuensubList);
					parseStruct2List((JSONArray) itemvalue, retuensubList);
				} else if (itemvalue instanceof JSONObject) {
					Map<String, Object> returnsubMap = new HashMap<String, Object>();
					// The child map is stored before recursion, so if parsing fails partway, the
					// parent keeps the partly filled child.
					returnMap.put(itemKey, returnsubMap);
					parseStruct2Map((JSONObject) itemvalue, returnsubMap);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * 解析脚本描述的返回对象信息
	 */
	private static void parseStruct2List(JSONArray itemJson, List<Object> returnList) {
		try {
			for (int i = 0; i < itemJson.length(); i++) {
				Object itemvalue = itemJson.get(i);
				if (itemvalue instanceof String) {
					returnList.add(itemvalue);
				} else if (itemvalue instanceof JSONArray) {
					List<Object> retuensubList = new ArrayList<Object>();
					returnList.add(retuensubList);
					parseStruct2List((JSONArray) itemvalue, retuensubList);
				} else if (itemvalue instanceof JSONObject) {
					Map<String, Object> returnsubMap = new HashMap<String, Object>();
					returnList.add(returnsubMap);
					parseStruct2Map((JSONObject) itemvalue, returnsubMap);
				}
			}
		} catch (Exception e) {}
	}

    /**
     * 解析结构体
     *
     * @param jsonArray
     * @return List<Object>
     */
    private static List<Object> parseFromStruct(JSONArray jsonArray) {
        List<Object> returnList = new ArrayList<Object>();
        parseStruct2List(jsonArray, returnList);
        return returnList;
    }
	

	public static List<Object> parseFromJSON(JSONObject json) {
		try {
            // A missing or non-array "mobileUser" makes the result null, while an empty array
            // gives an empty list.
            returnValue = parseFromStruct(json.getJSONArray("mobileUser"));
		} catch (JSONException e) {
			e.printStackTrace();
			returnValue = null;
		}
		return JSONTools.returnValue;
	}

}
