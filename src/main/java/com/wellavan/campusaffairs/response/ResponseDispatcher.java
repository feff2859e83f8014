/*
 * Routes a server reply to a ResultCallback. A "Result" object is parsed into an ApiResponse: an
 * ok status, or a missing Result, sends the whole reply to onResult, while a failed status sends
 * its error id and message to onStatus.
 */
package com.wellavan.campusaffairs.response;

import android.content.Context;

import com.wellavan.campusaffairs.model.ApiResponse;
import com.wellavan.campusaffairs.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseDispatcher {
    private Context context;

    public ResponseDispatcher ( Context context ) {
        this.context = context;
    }

    public void dispatch(JSONObject resultObject, ResultCallback callback, int method) throws JSONException {
        final ApiResponse result;

        // Without a Result and without a callback, dispatch returns at once.
        if (AppConfig.hasValue(resultObject, "Result")) {
            result = new ApiResponse();
            result.parse( resultObject.getJSONObject("Result") );
        } else if (callback == null)
            return;
        else
            result = null;

        if ( result == null || result.isOk() ) {
            if (callback != null)
                callback.onResult(resultObject);
        }
        else {
            if (callback != null)
                callback.onStatus(result.getErrorId(), result.getMessage());
        }
    }
}
