/*
 * Holds one bid record as strings. BidRecordAdapter formats money with AppTool.addMoney and reads
 * addtime as seconds through AppTool.addTime.
 */
package com.rd.grcf.homepage;

public class BidRecordBean {
	private String addtime;
	private String money;
	private String username;

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
