/*
 * Holds one recharge record, with every field kept as a string. RechargeRecordAdapter reads type,
 * money, add time and status: type "1" means an online recharge, status "1" or "2" means success
 * or failure, and any other status is shown as pending.
 */
package com.rd.grcf.assetdetails;

public class RechargeRecordBean {
	private String addtime;
	private String id;
	private String status;
	private String money;
	private String remark;
	private String trade_no;
	private String type;
	private String user_id;

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setTrade_no(String trade_no) {
		this.trade_no = trade_no;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
}
