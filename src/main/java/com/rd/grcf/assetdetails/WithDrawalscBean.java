/*
 * Holds one withdrawal record as plain strings: add time, amount, status, bank name, credited
 * amount, fee and total. Values are stored exactly as given with no parsing, so any arithmetic
 * between the amounts must be done by whoever reads them.
 */
package com.rd.grcf.assetdetails;

public class WithDrawalscBean {
	private String addtime;
	private String account;
	private String status;
	private String bank_name;
	private String credited;
	private String fee;
	private String total;

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBank_name() {
		return bank_name;
	}

	public void setBank_name(String bank_name) {
		this.bank_name = bank_name;
	}

	public String getCredited() {
		return credited;
	}

	public void setCredited(String credited) {
		this.credited = credited;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}
}
