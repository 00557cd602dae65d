/*
 * Public fields with no logic of their own; any field the filling code leaves unset stays at its
 * default, 0 for the numbers and null for the strings and lists. Readers therefore check banners,
 * thirdLogins, thirdRegists and frequencyLimits for null before iterating.
 */
package com.dorrevik.to;

import java.util.List;

/**
 * api/common/init 的返回结果：动态库版本、轮询设置、注册限制、广告、第三方登录/注册方式和频率限制。
 */
public final class InitInfoResponse extends ResTO {

    /**
     * 动态库版本
     */
    public String sov;

    /**
     * 包签名是否有效
     */
    public int pkgSigValid;

    /**
     * 消息轮询间隔（分钟）
     */
    public int fqcyMsg;

    /**
     * 公告轮询间隔
     */
    public int fqcyAnn;

    /**
     * 消息、公告接口的地址前缀，以 / 结尾
     */
    public String fqcyUrl;

    public int usernameMin;

    public int usernameMax;

    public int passwordMin;

    public int passwordMax;

    /**
     * 用户名是否允许中文，1 为允许
     */
    public int allowChinese;

    /**
     * 广告（json 中的 advs）
     */
    public List<Banner> banners;

    public List<Widget> thirdLogins;

    public List<Tile> thirdRegists;

    public List<ButtonConfig> frequencyLimits;
}
