/*
 * User record returned by the server, whose identity is its memberId alone. equals and hashCode
 * both read only that field, so two instances with different tokens or names still count as the
 * same user in sets and maps. toString logs the older fields and leaves out the later ones.
 */
package com.dorrevik.to;

import java.util.HashMap;
import java.util.List;

public final class UserTO extends ResTO {

    public String             token;

    public String             userName;

    public long               memberId;

    public String             nickName;

    public String             password;

    /**
     * Starts at -1 rather than 0 until a value is assigned.
     */
    public long               lastLoginTime    = -1;

    public String             lastLoginTimeStr;

    public String             memberNum;

    public String             question;

    public boolean            isBindMobile     = false;

    public String             umid;

    public boolean            isPayPassword;

    public double             chargeMoney;

    public String             chargeTime;

    public double             consumeMoney;

    public String             consumeTime;

    public String             icon;

    public String             gender;

    public int                grade;

    public long               createdDate;

    public boolean            isFast;

    public String             loginStr;

    public String             forumUrl;

    public String             channelUrl;

    /**
     * Held as a String that defaults to "0", as is encryptedStr below.
     */
    public String             loginTimes       = "0";

    public String             encryptedStr     = "0";

    public List<FloatMenu>    floatMenus;

    public List<String>          drogues;

    /**
     * Declared as HashMap, so callers get a concrete map type; it stays null until assigned.
     */
    public HashMap<String, String> drogueMap;
    
    public String flowPath;

    public String evidence;

    public String phone;

    public String securityNum;
    
    public String integral;
    public String wealth;
    
    /**
     * 游戏用户 VIP 级别
     */
    public int vip;
    
    /**
     * 游戏用户积分
     */
    public int points;
    
    @Override
    public final boolean equals(Object obj) {
        // Any non-UserTO, including null, is unequal, and a UserTO is equal exactly when memberId
        // matches.
        if (obj instanceof UserTO) {
            final UserTO to = (UserTO)obj;
            if (memberId == to.memberId) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 17;
        // Folds the long into an int: memberId 5 gives 5 ^ 0 = 5 and 31*17+5 = 532. The shift is
        // arithmetic, so memberId -1 gives -1 ^ -1 = 0 and a result of 527.
        result = prime * result + (int)(memberId ^ (memberId >> 32));
        return result;
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        // Covers the fields from token through encryptedStr; floatMenus, drogues, drogueMap,
        // flowPath, evidence, phone, securityNum, integral, wealth, vip and points are left out.
        builder.append("UserTO [token=").append(token).append(", userName=").append(userName)
                .append(", mid=").append(memberId).append(", nickName=").append(nickName)
                .append(", password=").append(password).append(", lastLoginTime=")
                .append(lastLoginTime).append(", lastLoginTimeStr=").append(lastLoginTimeStr)
                .append(", memberNum=").append(memberNum).append(", question=").append(question)
                .append(", isBindMobile=").append(isBindMobile).append(", isPayPassword=")
                .append(isPayPassword).append(", chargeMoney=").append(chargeMoney)
                .append(", chargeTime=").append(chargeTime).append(", consumeMoney=")
                .append(consumeMoney).append(", consumeTime=").append(consumeTime)
                .append(", icon=").append(icon).append(", gender=").append(gender)
                .append(", grade=").append(grade).append(", createdDate=").append(createdDate)
                .append(", isFast=").append(isFast).append(", loginStr=").append(loginStr)
                .append(", forum_url=").append(forumUrl).append(", channel_url=")
                .append(channelUrl).append(", loginTimes=").append(loginTimes)
                .append(", encryptedStr=").append(encryptedStr).append("]");
        return builder.toString();
    }

}
