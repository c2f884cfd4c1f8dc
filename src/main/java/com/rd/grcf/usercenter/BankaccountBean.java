/*
 * Holds one bound bank card as strings. bank can be set but has no getter, so only bank_account,
 * bank_name and id can be read back.
 */
package com.rd.grcf.usercenter;

public class BankaccountBean {
	private String bank;
	private String bank_account;
	private String bank_name;
	private String id;

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getBank_account() {
		return bank_account;
	}

	public void setBank_account(String bank_account) {
		this.bank_account = bank_account;
	}

	public String getBank_name() {
		return bank_name;
	}

	public void setBank_name(String bank_name) {
		this.bank_name = bank_name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
