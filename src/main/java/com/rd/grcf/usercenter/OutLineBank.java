/*
 * Holds one offline recharge bank entry: real name, account and payment, as public fields with
 * getters and setters; OutbankActivity reads them when the user picks a row.
 */
package com.rd.grcf.usercenter;

public class OutLineBank {
	public String bank_realname;
	public String account;
	public String payment;

	public String getBank_realname() {
		return bank_realname;
	}

	public void setBank_realname(String bank_realname) {
		this.bank_realname = bank_realname;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPayment() {
		return payment;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	@Override
	public String toString() {
		return "OutLineBank [bank_realname=" + bank_realname + ", account="
				+ account + ", payment=" + payment + "]";
	}

}
