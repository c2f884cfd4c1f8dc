/*
 * Holds one investment record as strings: add time, id, amount, title and a status code that
 * InvestMentAdapter compares with "1" and "2" to pick a label and icon.
 */
package com.rd.grcf.assetdetails;

public class InvestMentbean {
	private String addtime;
	private String id;
	private String account;
	private String title;
	private String status;

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
