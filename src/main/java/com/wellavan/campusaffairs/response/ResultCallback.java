/*
 * Funnels request outcomes into two hooks: onResult into handleJson, and both onStatus and onError
 * into handleResult, so client and server errors meet in one place.
 */
package com.wellavan.campusaffairs.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the outcome of a server request: the data of an OK answer, the error id and message
 * of any other answer, or a client error code when no answer came. A handler overrides either
 * onResult and onStatus, or handleJson and handleResult, which they call by default.
 */
public abstract class ResultCallback {

    public void onResult(JSONObject result) throws JSONException {
        handleJson(result);
    }

    public void onStatus(int code, String message) {
        // A null message arrives as "", so handlers need no null check.
        handleResult(code, message == null ? "" : message);
    }

    public void onError(int code, String message) {
        onStatus(code, message);
    }

    public void handleJson(JSONObject result) throws JSONException {
    }

    public void handleResult(int code, String message) {
    }
}
