package com.rd.grcf.share;

/**
 * 常量的定义
 */
public interface Constants {

    /**
     * 应用的appkey
     */
    static final String APP_KEY = "00000";
    /**
     * 回调页
     */
    static final String REDIRECT_URL = "http://www.lending-site.example/";
    /**
     * 授权范围
     */
    static final String SCOPE = "email,"
            + "direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,"
            + "statuses_to_me_read,follow_app_official_microblog,"
            + "invitation_write";
}
