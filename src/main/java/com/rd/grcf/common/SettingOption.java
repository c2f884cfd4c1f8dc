/*
 * Serializable model for one settings entry, holding a description string, an image resource ID
 * and a Class reference, each set and read through plain accessors.
 */
package com.rd.grcf.common;

import java.io.Serializable;

/**
 * 设置的每个选项的模型
 * 
 * 
 */
public class SettingOption implements Serializable {
	private static final long serialVersionUID = 1L;

	String des = "";
	Class<?> triggerClazz = null;
	
	/**
	 * Stays 0 until setImageResID is called.
	 */
	int  imageResID;

	public String getDes() {
		return des;
	}

	public int getImageResID() {
		return imageResID;
	}
	
	public Class<?> getTriggerClazz() {
		return triggerClazz;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public void setImageResID(int imageResID){
		this.imageResID = imageResID;
	}
	
	public void setTriggerClazz(Class<?> triggerClazz) {
		this.triggerClazz = triggerClazz;
	}
}
