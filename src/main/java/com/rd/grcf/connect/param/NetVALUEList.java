/*
 * Builds a nested JSON array from strings, other NetVALUELists and NetValueObjects. The typed add
 * methods all funnel into addItem0, so only those three types enter the list. toJSONArray converts
 * the items in insertion order, recursing into nested lists.
 */
package com.rd.grcf.connect.param;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NetVALUEList {

    private ArrayList valueList = new ArrayList();

    public NetVALUEList() {

    }

    private void addItem0(Object obj) {
        valueList.add(obj);
    }


    public void addItem(NetVALUEList valueList) {
        addItem0(valueList);
    }

    public void addItem(NetValueObject valueObject) {
        addItem0(valueObject);
    }

    public void addString(String value) {
        addItem0(value);
    }

    /**
     * Each element matches exactly one branch, so a nested list becomes a JSONArray inside this
     * one.
     */
    public JSONArray toJSONArray() throws JSONException {

        JSONArray array = new JSONArray();
        for(int i = 0 ; i < valueList.size(); i++){
            Object obj = valueList.get(i);
            if (obj instanceof String) {
                array.put((String)obj);
            }

            if (obj instanceof NetVALUEList) {
                array.put(((NetVALUEList)obj).toJSONArray());
            }

            if (obj instanceof NetValueObject) {
                array.put(((NetValueObject)obj).toJSONObject());
            }
        }
        return array;
    }
}
