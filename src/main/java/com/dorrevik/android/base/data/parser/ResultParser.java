package com.dorrevik.android.base.data.parser;

import org.json.JSONObject;

/**
 * Turns a response body into the object handed to the request's callback.
 */
public interface ResultParser {

    String getResultClassName();

    Object parse(JSONObject obj);
}
