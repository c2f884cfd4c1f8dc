/*
 * One fund record holding time, type and amount as raw strings. Any formatting is left to the code
 * that displays them.
 */
package com.rd.grcf.usercenter;

public class FundRecordBean {
	private String addtime;
	private String type;
	private String money;

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}
}
