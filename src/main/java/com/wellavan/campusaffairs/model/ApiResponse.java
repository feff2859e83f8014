/*
 * Reads the Code, Message and ErrorId fields of a server JSON reply through AppConfig and tells
 * whether the call succeeded.
 */
package com.wellavan.campusaffairs.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.wellavan.campusaffairs.util.AppConfig;

public class ApiResponse {

    private String code;

    private String message;
    private Integer errorId;

    public String getMessage() {
        return message;
    }

    public void parse(JSONObject response) throws JSONException {
        code = AppConfig.getString(response, "Code");
        message = AppConfig.getString(response, "Message");
        errorId = AppConfig.getInteger(response, "ErrorId");
    }

    public Integer getErrorId() {
        return errorId;
    }

    public boolean isOk() {
        // True only when the code is present and equals OK in any case; "ok" gives true, while
        // null or "ERROR" give false.
        return !(code == null || !code.equalsIgnoreCase("OK"));
    }
}
