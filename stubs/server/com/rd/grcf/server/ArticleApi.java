/*
 * Part of the stand-in for the lending site's backend: notices (nid "notice"), bid-release
 * previews ("fbyg") and the FAQ ("cjwt").
 */
package com.rd.grcf.server;

import java.util.Map;

import org.json.JSONObject;

public class ArticleApi {

	private final State s;

	public ArticleApi(State s) {
		this.s = s;
	}

	public void addTo(Map<String, StubServer.Api> m) {
		m.put("article/list", this::list);
		m.put("article/content", this::content);
	}

	JSONObject list(Req r) throws Exception {
		if (!r.p("nid").matches("notice|fbyg|cjwt")) {
			throw new Refuse("0", "栏目不存在");
		}
		return new JSONObject().put("noticeList", State.page(State.mine(s.articles, "nid", r.p("nid")), r.p("page")));
	}

	JSONObject content(Req r) throws Exception {
		JSONObject a = State.find(s.articles, "id", r.p("id"));
		if (a == null) {
			throw new Refuse("0", "文章不存在");
		}
		return new JSONObject().put("getContent", State.pick(a, "id", "title", "content", "addtime"));
	}
}
