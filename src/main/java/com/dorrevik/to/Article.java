package com.dorrevik.to;

public final class Article extends ResTO {

    public String orderNo;

    public String payChannelName;

    public String time;

    public String appName;

    public String payResult;

    /**
     * Starts as false; walletMoney and needPayPassword default to 0 and false.
     */
    public boolean haveUnpayOrder = false;

    public int walletMoney;
    
    public String moneyAct;
    
    public boolean needPayPassword;
}
