/*
 * Collects what one request needs: an action type, an optional service code and an ordered list of
 * NetPARAM values. Each addPar overload wraps its key and value in a NetPARAM and appends it, and
 * toJSONObject turns the whole into the request body. CallBackParam.addWAActionVO takes the action
 * type and this same list object from here.
 */
package com.rd.grcf.connect;

import android.net.Uri;

import com.lidroid.xutils.http.client.multipart.content.ContentBody;
import com.rd.grcf.connect.param.NetPARAM;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求参数类，用来存储网络请求需要的所有参数，主要是参数列表、服务代码和网络请求的action类型
 * 
 */
public class CallBackPARAMDetail {
	private String actiontype = null;
	private String servicecode = null;
	private List<NetPARAM> params = new ArrayList<NetPARAM>();
	private String m_result = null;
	public String getM_result() {
		return m_result;
	}

	public void setM_result(String m_result) {
		this.m_result = m_result;
	}

	public CallBackPARAMDetail() {
		
	}
	
	public CallBackPARAMDetail( String actiontype ) {
		this();		
		this.actiontype = actiontype;
	}
	
	public static CallBackPARAMDetail createCommonAction( String actiontype ) {
		return new CallBackPARAMDetail( actiontype );
	}
	
	public void addPar( String key, String value ) {
		params.add( new NetPARAM( key, value ) );
	}
	
	public void addPar( String key, List<String> value ) {
		params.add( new NetPARAM( key, value ) );
	}
	
	public void addPar( String key, InputStream value ) {
		params.add( new NetPARAM( key, value ) );
	}
	
	public void addPar( String key, int value ) {
		params.add( new NetPARAM( key, value ) );
	}
	
	public void addPar( String key, byte[] value ) {
		params.add( new NetPARAM( key, value ) );
	}
	
	public void addPar( String key, File value ) {
		params.add( new NetPARAM( key, value ) );
	}

	public void addPar( String key, Uri.Builder value ) {
		params.add( new NetPARAM( key, value ) );
	}
	
	public void addPar( String key, Uri value ) {
		params.add( new NetPARAM( key, value ) );
	}

	public void addPar( String key, ContentBody value ) {
		params.add( new NetPARAM( key, value ) );
	}
	
	public void addPar( NetPARAM cp ) {
		params.add( cp );
	}
	
	public String getActiontype() {
		return this.actiontype;
	}
	
	/**
	 * Returns the live list, so changes made through it or by later addPar calls show up in any
	 * CallBackParam that took it.
	 */
	public List<NetPARAM> getParams() {
		return params;
	}
	
	public String getServicecode() {
		return servicecode;
	}

	public void setActiontype( String actiontype ) {
		this.actiontype = actiontype;
	}

	/**
	 * The list is kept as given, not copied. It must not be null, since addPar and toJSONObject
	 * use it without a check.
	 */
	public void setParams( List<NetPARAM> callparams ) {
		this.params = callparams;
	}

	public void setServicecode( String servicecode ) {
		this.servicecode = servicecode;
	}
	
	/**
	 * Produces {"actiontype":…,"reqparams":{"servicecode":…,"Params":[…]}} with params in
	 * insertion order. servicecode is left out when null, and an empty list still gives
	 * "Params":[].
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject wajson = new JSONObject();
		wajson.put( "actiontype", actiontype );
		
		JSONObject waparams = new JSONObject();
		if ( servicecode != null ) {
			waparams.put( "servicecode", servicecode );
		}
		
		JSONArray paramarray = new JSONArray(); 
		for ( NetPARAM cp : params ) {
			paramarray.put( cp.getJSON() );
		}
		
		waparams.put( "Params", paramarray );
		wajson.put( "reqparams", waparams );
		return wajson;
	}
}
