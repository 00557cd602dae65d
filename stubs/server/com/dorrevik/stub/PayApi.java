/* Part of the SDK's server stand-in (see StubServer): the pay host's consume page and channel answers. */
package com.dorrevik.stub;

import static com.dorrevik.stub.StubServer.PAYMENT;
import static com.dorrevik.stub.StubServer.esc;

import com.dorrevik.stub.StubServer.Member;
import com.dorrevik.stub.StubServer.Order;
import com.dorrevik.stub.StubServer.Req;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The pay host: the consume page (act/comsume.do) and the channel answers (open/pay-async/). */
final class PayApi {
    private static final String NOTIFY_URL = PAYMENT + "open/pay-async/notify";

    private PayApi() {
    }

    /** Makes an order from the request for a live mid + token and shows it with the channel links. */
    static void consume(Req r) throws IOException {
        Long mid = StubServer.tokens.get(r.get("token"));
        Member m = mid != null && String.valueOf(mid).equals(r.get("mid")) ? StubServer.members.get(mid) : null;
        BigDecimal amount = money(r.get("amount"));
        if (m == null || amount == null) {
            StubServer.html(r, "支付", "<p>" + esc(m == null ? StubServer.TOKEN_ERROR : "金额不正确") + "</p>");
            return;
        }
        Order o = new Order();
        o.orderNo = "D" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (StubServer.orders.size() + 1001);
        o.mid = m.mid;
        o.appId = r.get("appid");
        o.userName = r.get("userName");
        o.amount = amount.toPlainString();
        o.transNo = r.get("transNo");
        o.subject = r.get("subject");
        o.body = r.get("body");
        o.serverName = r.get("serverName");
        o.playerName = r.get("playerName");
        StubServer.orders.put(o.orderNo, o);
        String params = "&order_no=" + o.orderNo + "&amount=" + o.amount;
        StubServer.html(r, "确认支付",
                "<table><tr><td>账号</td><td id=\"userName\">" + esc(o.userName) + "</td></tr>"
                + "<tr><td>商品</td><td id=\"subject\">" + esc(o.subject) + "</td></tr>"
                + "<tr><td>描述</td><td id=\"body\">" + esc(o.body) + "</td></tr>"
                + "<tr><td>金额</td><td id=\"amount\">" + esc(o.amount) + "</td></tr>"
                + "<tr><td>游戏订单</td><td id=\"transNo\">" + esc(o.transNo) + "</td></tr>"
                + "<tr><td>服务器</td><td id=\"serverName\">" + esc(o.serverName) + "</td></tr>"
                + "<tr><td>角色</td><td id=\"playerName\">" + esc(o.playerName) + "</td></tr>"
                + "<tr><td>订单号</td><td id=\"orderNo\">" + o.orderNo + "</td></tr></table>"
                + "<p><a id=\"alipay\" href=\"http://quickpay_alipay:alipayclient.do" + params + "\">支付宝</a></p>"
                + "<p><a id=\"udpay\" href=\"http://quickpay_udpay:upmpclient.do" + params + "\">银联</a></p>"
                + "<p><a id=\"nfc\" href=\"http://quickpay_nfc:nfcclient.do" + params + "\">NFC支付</a></p>");
    }

    /** act=getquickpay_alipay / _udpay / _nfc for the order named by order_no. */
    static void payAsync(Req r) throws IOException {
        String act = r.get("act");
        Order o = StubServer.orders.get(r.get("order_no"));
        if (o == null) {
            StubServer.text(r, 404, "订单不存在");
            return;
        }
        String answer;
        if (act.equals("getquickpay_alipay")) {
            String unsigned = "partner=\"" + o.appId + "\"&seller_id=\"pay@payment.example\""
                    + "&out_trade_no=\"" + o.orderNo + "\"&subject=\"" + o.subject + "\"&body=\"" + o.body
                    + "\"&total_fee=\"" + o.amount + "\"&notify_url=\"" + StubServer.encode(NOTIFY_URL)
                    + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
            answer = unsigned + "&sign=\"" + StubServer.md5Hex(unsigned.getBytes(StandardCharsets.UTF_8)) + "\"&sign_type=\"MD5\"";
        } else if (act.equals("getquickpay_udpay")) {
            if (o.tn == null) {
                o.tn = o.orderNo.substring(1, 15) + StubServer.randomDigits(7);
            }
            answer = o.tn;
        } else if (act.equals("getquickpay_nfc")) {
            String json = StubServer.obj("orderNo", o.orderNo, "amount", o.amount, "subject", o.subject, "body", o.body,
                    "merchantId", o.appId, "notifyUrl", NOTIFY_URL, "serverId", r.get("serverId"),
                    "sign", StubServer.md5Hex((o.orderNo + "|" + o.amount + "|" + o.appId).getBytes(StandardCharsets.UTF_8))).toString();
            answer = StubServer.encode(json);
        } else {
            StubServer.text(r, 400, "unknown act: " + act);
            return;
        }
        StubServer.payAnswers.put(act, answer);
        StubServer.text(r, 200, answer);
    }

    /** A positive amount with two decimals, or null. */
    private static BigDecimal money(String s) {
        try {
            BigDecimal v = new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
            return v.signum() > 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
