/*
 * Holds one request's state as it moves through CallBack: the listener to notify, the url, the
 * action type and parameter list, and m_Listvo, the object list parsed from the reply. CallBack
 * reads listener, url and m_Listvo directly as fields.
 */
package com.rd.grcf.connect;

import com.rd.grcf.connect.param.NetPARAM;
import com.rd.grcf.pub.JSONTools;

import java.util.List;

import org.json.JSONObject;

public class CallBackParam {
	protected ActivityListener listener = null;
	protected String url = null;
	private String m_result = null;
    private List<NetPARAM> m_paramlist = null;
    private String m_actiontype = null;
    public List<Object> m_Listvo = null;
    
    
	public String getM_result() {
		return m_result;
	}

	public void setM_result(String m_result) {
		this.m_result = m_result;
	}

	public CallBackParam( ActivityListener cellback ) {		
		this.listener = cellback;
	}
	
	/**
	 * Stores only the action type and the list. The listener stays null, so setRequestListener
	 * must run before any callback, since CallBack calls the listener without a check.
	 */
	public CallBackParam( String actiontype, String servicecode, String url, List<NetPARAM> paramlist ) {		
		m_paramlist = paramlist;
		m_actiontype = actiontype;
	}
	public List<NetPARAM> getM_paramlist() {
		return m_paramlist;
	}

	public void setM_paramlist(List<NetPARAM> m_paramlist) {
		this.m_paramlist = m_paramlist;
	}

	public String getM_actiontype() {
		return m_actiontype;
	}

	public void setM_actiontype(String m_actiontype) {
		this.m_actiontype = m_actiontype;
	}
	
	public void addWAActionVO( CallBackPARAMDetail wa ) {
		setM_actiontype( wa.getActiontype() );
		setM_paramlist( wa.getParams() );
	}
	

	public List<NetPARAM> getParamList() {
		return m_paramlist;
	}
	
	/**
	 * Replaces m_Listvo with the parsed result. Exceptions from JSONTools pass out, and CallBack
	 * turns them into REQUEST_FAILED_DATA.
	 */
	public void parseFromJSONList( JSONObject json )  {
		m_Listvo = JSONTools.parseFromJSON( json );
	}
	
  	public void setRequestListener( ActivityListener requestlistener ) {
  		this.listener = requestlistener;
  	}

	@Override
	public String toString() {
		return "CallBackParam [listener=" + listener + ", url=" + url
				+ ", m_result=" + m_result + ", m_paramlist=" + m_paramlist
				+ ", m_actiontype=" + m_actiontype + ", m_Listvo=" + m_Listvo
				+ "]";
	}
	
}
