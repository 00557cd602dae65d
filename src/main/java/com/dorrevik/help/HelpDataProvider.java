/*
 * Builds the fixed recharge help as three groups, each a question title followed by one or more
 * answer items that the adapter shows as child rows.
 */
package com.dorrevik.help;

import java.util.ArrayList;

/**
 * 充值帮助的内容
 * 
 */
public final class HelpDataProvider {

    private HelpDataProvider() {
    }

    /**
     * 每次调用返回新的列表
     */
    public static ArrayList<HelpGroup> getHelpGroups() {
        ArrayList<HelpGroup> groups = new ArrayList<HelpGroup>();
        groups.add(new HelpGroup("如何充值？",
                "在充值页面选择充值金额和支付方式，按提示完成支付即可。"));
        // Two items, so this group expands into two child rows.
        groups.add(new HelpGroup("支付成功但没有到账怎么办？",
                "到账可能有几分钟延迟，请稍后重新进入游戏查看。",
                "长时间未到账时，请保留订单号并联系客服处理。"));
        groups.add(new HelpGroup("支持哪些支付方式？",
                "支持支付宝、银联卡和微信支付，以充值页面显示的为准。"));
        return groups;
    }
}
