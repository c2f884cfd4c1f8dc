/*
 * Plain holder for one VIP entry's avatar, name and id, all kept as strings and reached through
 * getters and setters.
 */
package com.rd.grcf.usercenter;

public class VipMMBean {
	private String vip_avatar; // 头像
	private String vipmm_name; // 名字
	private String vipmm_id; // id

	public String getVip_avatar() {
		return vip_avatar;
	}

	public void setVip_avatar(String vip_avatar) {
		this.vip_avatar = vip_avatar;
	}

	public String getVipmm_name() {
		return vipmm_name;
	}

	public void setVipmm_name(String vipmm_name) {
		this.vipmm_name = vipmm_name;
	}

	public String getVipmm_id() {
		return vipmm_id;
	}

	public void setVipmm_id(String vipmm_id) {
		this.vipmm_id = vipmm_id;
	}

	/**
	 * Prints all three fields on one line, with unset ones shown as "null".
	 */
	@Override
	public String toString() {
		return "VipMMBean [vip_avatar=" + vip_avatar + ", vipmm_name="
				+ vipmm_name + ", vipmm_id=" + vipmm_id + "]";
	}

}
