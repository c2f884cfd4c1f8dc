/*
 * One entry of that list. InvitationAdapter shows only title and addtime; id stays on the bean
 * that getItem returns.
 */
package com.rd.grcf.more;

public class InvitationBean {
	private String addtime;
	private String id;
	private String title;

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
