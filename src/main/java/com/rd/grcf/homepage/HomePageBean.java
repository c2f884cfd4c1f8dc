/*
 * Carries the values of one home-page listing as plain text: all 23 fields are public Strings,
 * each with a getter and setter, so callers can fill it either way and read the same values back.
 * Nothing is parsed, checked or defaulted, so amounts, rates, progress and times keep whatever
 * string form they were given, and unset fields stay null. toString joins every field in
 * declaration order for logging.
 */
package com.rd.grcf.homepage;

/* 	    
 * 封装首页数据
 *    */
public class HomePageBean {

	/**
	 * The fields are public, so a direct write skips the setters. Because the setters add no
	 * logic, both routes leave the bean in the same state.
	 */
	public String id; // 标的id
	public String title; // 标题
	/**
	 * account, apr, award_account and scale hold numbers as text, so any arithmetic or comparison
	 * must parse them first. A null or non-numeric value is stored as given.
	 */
	public String account; // 投标金额
	public String apr; // 年利率
	public String use;
	public String award; // 是否有奖励
	public String award_account; // 奖励金额
	public String scale; // 借款进度
	public String lave_time; // 剩余时间
	public String biao_type;
	public String is_mb;
	public String invest_type;
	/**
	 * time_limit_day and time_limit are separate strings, and the bean keeps no link between them
	 * or with isday, so a caller that fills one must fill the others itself.
	 */
	public String time_limit_day;
	public String time_limit;
	public String content;
	public String credit_jifen;
	public String credit_pic;
	public String username;
	public String isday;
	public String verify_time;
	public String already_flow;
	public String yy_status;
	public String status;

	/**
	 * Each getter returns its field unchanged, and each setter overwrites it with no copying,
	 * trimming or null check.
	 */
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

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getApr() {
		return apr;
	}

	public void setApr(String apr) {
		this.apr = apr;
	}

	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}

	public String getAward() {
		return award;
	}

	public void setAward(String award) {
		this.award = award;
	}

	public String getAward_account() {
		return award_account;
	}

	public void setAward_account(String award_account) {
		this.award_account = award_account;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public String getLave_time() {
		return lave_time;
	}

	public void setLave_time(String lave_time) {
		this.lave_time = lave_time;
	}

	public String getBiao_type() {
		return biao_type;
	}

	public void setBiao_type(String biao_type) {
		this.biao_type = biao_type;
	}

	public String getIs_mb() {
		return is_mb;
	}

	public void setIs_mb(String is_mb) {
		this.is_mb = is_mb;
	}

	public String getInvest_type() {
		return invest_type;
	}

	public void setInvest_type(String invest_type) {
		this.invest_type = invest_type;
	}

	public String getTime_limit_day() {
		return time_limit_day;
	}

	public void setTime_limit_day(String time_limit_day) {
		this.time_limit_day = time_limit_day;
	}

	public String getTime_limit() {
		return time_limit;
	}

	public void setTime_limit(String time_limit) {
		this.time_limit = time_limit;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCredit_jifen() {
		return credit_jifen;
	}

	public void setCredit_jifen(String credit_jifen) {
		this.credit_jifen = credit_jifen;
	}

	public String getCredit_pic() {
		return credit_pic;
	}

	public void setCredit_pic(String credit_pic) {
		this.credit_pic = credit_pic;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getIsday() {
		return isday;
	}

	public void setIsday(String isday) {
		this.isday = isday;
	}

	public String getVerify_time() {
		return verify_time;
	}

	public void setVerify_time(String verify_time) {
		this.verify_time = verify_time;
	}

	public String getAlready_flow() {
		return already_flow;
	}

	public void setAlready_flow(String already_flow) {
		this.already_flow = already_flow;
	}

	public String getYy_status() {
		return yy_status;
	}

	public void setYy_status(String yy_status) {
		this.yy_status = yy_status;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Concatenation turns a null field into the text null instead of throwing. content is
		// included whole, so the result can be long.
		return "HomePageBean [id=" + id + ", title=" + title + ", account="
				+ account + ", apr=" + apr + ", use=" + use + ", award="
				+ award + ", award_account=" + award_account + ", scale="
				+ scale + ", lave_time=" + lave_time + ", biao_type="
				+ biao_type + ", is_mb=" + is_mb + ", invest_type="
				+ invest_type + ", time_limit_day=" + time_limit_day
				+ ", time_limit=" + time_limit + ", content=" + content
				+ ", credit_jifen=" + credit_jifen + ", credit_pic="
				+ credit_pic + ", username=" + username + ", isday=" + isday
				+ ", verify_time=" + verify_time + ", already_flow="
				+ already_flow + ", yy_status=" + yy_status + ", status="
				+ status + "]";
	}

}
