/*
 * Fixed id and name of one bank. BankListAdapter shows the name with a matching icon.
 */
package com.rd.grcf.usercenter;

public class Bank {
	private String id;
	private String name;

	public Bank(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
