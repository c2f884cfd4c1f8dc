/*
 * Only status can change after parsing. It starts at 0, which means not selected.
 */
package com.rd.grcf.usercenter;

/**
 * 省市区/民族项, Gson按JSON键(id, name)填充; status为本地选中标记(1选中)
 */
public class BankParam {
	private String id;
	private String name;
	private int status;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
