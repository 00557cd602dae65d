/* Part of the SDK's server stand-in (see StubServer): announcements, messages and the crash collector. */
package com.dorrevik.stub;

import static com.dorrevik.stub.StubServer.answer;
import static com.dorrevik.stub.StubServer.json;
import static com.dorrevik.stub.StubServer.obj;

import com.dorrevik.stub.StubServer.Member;
import com.dorrevik.stub.StubServer.Message;
import com.dorrevik.stub.StubServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

/** Announcements, per-member messages with read state, and the crash collector. */
final class MessageApi {
    private MessageApi() {
    }

    static void listAnn(Req r) throws IOException {
        JSONArray anns = new JSONArray();
        for (Message m : StubServer.announcements) {
            anns.put(item(m, r.get("content_type")));
        }
        json(r, answer(2000, "", "anns", anns));
    }

    /** mid + token of a live session; msg_type 2 or 3 keeps that type, anything else all. */
    static void listMsg(Req r) throws IOException {
        Member m = session(r);
        int type = parseType(r.get("msg_type"));
        StubServer.lastMsgType = type;
        if (m == null) {
            json(r, answer(4003, StubServer.TOKEN_ERROR));
            return;
        }
        JSONArray msgs = new JSONArray();
        for (Message each : StubServer.messages) {
            if (each.mid == m.mid && (type != 2 && type != 3 || each.type == type)) {
                JSONObject o = item(each, r.get("content_type"));
                StubServer.put(o, "read", each.read ? 1 : 0);
                msgs.put(o);
            }
        }
        json(r, answer(2000, "", "msgs", msgs));
    }

    static void updateStatus(Req r) throws IOException {
        Member m = session(r);
        if (m == null) {
            json(r, answer(4003, StubServer.TOKEN_ERROR));
            return;
        }
        List<String> ids = StubServer.split(r.get("ids"), ",");
        boolean updated = false;
        for (Message each : StubServer.messages) {
            if (each.mid == m.mid && ids.contains(each.id) && !each.read) {
                each.read = true;
                updated = true;
            }
        }
        json(r, answer(2000, "", "updated", updated));
    }

    /** Records every parameter (code_desc URL-decoded) and answers 2000. */
    static void collect(Req r) throws IOException {
        StubServer.collected.add(new LinkedHashMap<>(r.params));
        json(r, answer(2000, ""));
    }

    private static JSONObject item(Message m, String contentType) {
        return obj("id", m.id, "sender_nickname", "系统", "title", m.title, "url", m.url,
                "content_type", contentType.isEmpty() ? "2" : contentType, "content", m.content,
                "source", m.mid == 0 ? "公告" : m.type == 3 ? "活动" : "系统", "publish_time", m.publishTime);
    }

    private static Member session(Req r) {
        Long mid = StubServer.tokens.get(r.get("token"));
        return mid != null && String.valueOf(mid).equals(r.get("mid")) ? StubServer.members.get(mid) : null;
    }

    private static int parseType(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
