/*
 * Runs one server call per incoming intent on its own background thread. handleIntent copies the
 * action code, action data, login type and role from the intent into fields. dispatchAction then
 * picks a load or post method, which builds a URL with UrlBuilder and passes it to
 * sendRequestWithBody. That method reports failure straight to the callback when the stored
 * network state says offline; otherwise it queues a Volley JSON request carrying a TokenGenerator
 * AuthToken header. Wrapped responses go to ResponseDispatcher, and Volley errors are mapped to
 * codes and string resources. roleId and loginType hold whatever the last handled intent set.
 */
package com.wellavan.campusaffairs.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.gcm.RegistrationIntentService;
import com.wellavan.campusaffairs.model.ApiResponse;
import com.wellavan.campusaffairs.response.ApiResult;
import com.wellavan.campusaffairs.response.BrochureCallback;
import com.wellavan.campusaffairs.response.ContactsResponseHandler;
import com.wellavan.campusaffairs.response.CoursesCallback;
import com.wellavan.campusaffairs.response.DisplaySettingsCallback;
import com.wellavan.campusaffairs.response.EventUrlCallback;
import com.wellavan.campusaffairs.response.NewsResponseHandler;
import com.wellavan.campusaffairs.response.NotificationResponseHandler;
import com.wellavan.campusaffairs.response.ResponseDispatcher;
import com.wellavan.campusaffairs.response.ResultCallback;
import com.wellavan.campusaffairs.response.StaffDataHandler;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequestHandler {

    private Context context;
    /**
     * Login type from the intent's lt extra, default 1. Only loadNews reads it: it chooses
     * max-time or min-time news timestamps and is sent as the lt parameter.
     */
    private int loginType;
    /**
     * Role for the current action, set in handleIntent. The server always receives roleId + 1. For
     * any other role, role 0's stored timestamps are sent as csts.
     */
    private int roleId;
    /**
     * Counts RegisterDevice resends after a non-OK result. Only the constructor sets it to 0, so
     * the limit of 3 resends is shared across the whole life of this handler.
     */
    private int retryCount;

    public ServerRequestHandler(Context context) {
        this.context = context;
        retryCount =0;
    }

    //GetApiUrl
    private void loadApiUrl(){
        // Built on the lookup URL rather than the service URL. The response listener recognises it
        // by the /GetApiUrl suffix and dispatches it even without a WebConsoleResponse key.
        String url = new UrlBuilder(AppConfig.getApiLookupUrl(context), "/GetApiUrl").getUrl();
        int method = Request.Method.GET;
        ApiResult callback = new ApiResult(context, ApiResult.Announcement.GetApiUrl);
        sendRequest(url, method, callback);
    }

    private synchronized void loadDisplaySettingsForRole(int roleId){
        // Unlike loadDisplaySettings, this sends the role parameter (e.g. role=2 for roleId 1) and
        // passes false as the callback's third argument.
        String url = new UrlBuilder(AppConfig.getServiceUrl(context), "GetDisplaySettings").
                withAppKey(AppConfig.getAppKey(context)).withVersion("1.3.12").withRole(roleId + 1).getUrl();
        int method = Request.Method.GET;
        DisplaySettingsCallback callback = new DisplaySettingsCallback(context,roleId, false);
        sendRequest(url, method, callback);
    }

    private synchronized void loadCourses(String locationId){
        // A null or empty location falls back to "0". Only location 0 sends the role's stored last
        // course update time as ts; any other location sends ts=0.
        if(locationId == null || locationId.isEmpty())
            locationId = "0";
        long ts = 0L,csts = -1L;
        if(locationId.equals("0")){
            ts = CampusAffairs.getInstance().getPopupPreferences().getLastCourseUpdateTime(roleId);
        }
        // A non-zero role sends role 0's last course update time as csts; role 0 itself sends
        // csts=-1.
        if(roleId != 0){
            csts = CampusAffairs.getInstance().getPopupPreferences().getLastCourseUpdateTime(0);
        }
        // Unlike the other calls, the action is prefixed with the service path and a slash, giving
        // servicePath/GetCourses after the service URL.
        String url = new UrlBuilder(AppConfig.getServiceUrl(context),
                String.format("%s/%s",AppConfig.getServicePath(),"GetCourses")).withRole(roleId+1).withAppKey(AppConfig.getAppKey(context)).
                withVersion("1.3.12").withTimestamp(ts).withClientTimestamp(csts).withId(locationId).getUrl();
        int method = Request.Method.GET;
        CoursesCallback callback = new CoursesCallback(roleId);
        sendRequest(url, method, callback);
    }

    private synchronized void loadStaffs(String locationId){
        if(locationId == null || locationId.isEmpty())
            locationId = "0";
        long ts = 0L,csts = -1L;
        // Same timestamp rules as loadCourses, using the stored staff update times: ts only for
        // location 0, csts only for a non-zero role.
        if(roleId != 0) {
            csts = CampusAffairs.getInstance().getPopupPreferences().getLastStaffUpdateTime(0);
        }
        if(locationId.equals("0")){
            ts = CampusAffairs.getInstance().getPopupPreferences().getLastStaffUpdateTime(roleId);
        }
        String url = new UrlBuilder(AppConfig.getServiceUrl(context), "GetStaffs").
                withRole(roleId+1).withAppKey(AppConfig.getAppKey(context)).withVersion("1.3.12").
                withTimestamp(ts).withClientTimestamp(csts).withId(locationId).getUrl();
        int method = Request.Method.GET;
        StaffDataHandler callback = new StaffDataHandler(roleId);
        sendRequest(url, method, callback);
    }

    private synchronized void loadBrochure(){
        // The brochure is always requested with ts=0 and no csts, so stored times never affect it.
        String url = new UrlBuilder(AppConfig.getServiceUrl(context),"GetBrochure").
                withRole(roleId+1).withAppKey(AppConfig.getAppKey(context)).withVersion("1.3.12").
                withTimestamp(0L).getUrl();
        int method = Request.Method.GET;
        BrochureCallback callback = new BrochureCallback(roleId);
        sendRequest(url, method, callback);
    }

    private synchronized void loadEventUrl(){
        String url = new UrlBuilder(AppConfig.getServiceUrl(context), "GetEventURL").
                withRole(roleId + 1).withAppKey(AppConfig.getAppKey(context)).withVersion("1.3.12").getUrl();
        int method = Request.Method.GET;
        EventUrlCallback callback = new EventUrlCallback(roleId);
        sendRequest(url, method, callback);
    }

    private synchronized void loadNews(String locationId){
        if(locationId == null || locationId.isEmpty())
            locationId = "0";
        long timestamp = 0L, csts = -1L;
        // With loginType 1, both ts and csts come from the stored max news time; any other login
        // type uses the min time. The location-0 and non-zero-role rules from loadCourses still
        // decide whether they stay at 0 and -1.
        if(loginType == 1){
            if(locationId.equals("0")){
                timestamp = CampusAffairs.getInstance().getPopupPreferences().getLastNbUpdateMaxTime(roleId);
            }
            if(roleId != 0)
                csts = CampusAffairs.getInstance().getPopupPreferences().getLastNbUpdateMaxTime(0);
        }else {
            if(locationId.equals("0")){
                timestamp = CampusAffairs.getInstance().getPopupPreferences().getLastNbUpdateMinTime(roleId);
            }
            if(roleId != 0)
                csts = CampusAffairs.getInstance().getPopupPreferences().getLastNbUpdateMinTime(0);
        }
        String url = new UrlBuilder(AppConfig.getServiceUrl(context), "GetNewsBytes").
                withRole(roleId+1).withAppKey(AppConfig.getAppKey(context)).withVersion("1.3.12").
                withTimestamp(timestamp).withClientTimestamp(csts).withLoginType(loginType).withId(locationId).getUrl();
        int method = Request.Method.GET;
        NewsResponseHandler callback = new NewsResponseHandler(roleId, loginType);
        sendRequest(url, method, callback);
    }

    private synchronized void loadNotifications(){
        // Notifications take no location, so ts is always the role's stored notification time.
        // csts is still only set for a non-zero role.
        long timestamp = CampusAffairs.getInstance().getPopupPreferences().getLastNotifUpdateTime(roleId);
        long csts = -1L;
        if(roleId != 0)
            csts = CampusAffairs.getInstance().getPopupPreferences().getLastNotifUpdateTime(0);
        String url = new UrlBuilder(AppConfig.getServiceUrl(context), "GetNotifications").
                withRole(roleId+1).withAppKey(AppConfig.getAppKey(context)).
                withVersion("1.3.12").
                withTimestamp(timestamp).withClientTimestamp(csts).getUrl();

        int method = Request.Method.GET;
        NotificationResponseHandler callback = new NotificationResponseHandler(roleId);
        sendRequest(url, method, callback);
    }

    private synchronized void loadDisplaySettings(int roleId){
        // Sends no role parameter. Passing true instead of false to DisplaySettingsCallback is the
        // only other difference from loadDisplaySettingsForRole.
        String url = new UrlBuilder(AppConfig.getServiceUrl(context), "GetDisplaySettings").
                withAppKey(AppConfig.getAppKey(context)).withVersion("1.3.12").getUrl();
        int method = Request.Method.GET;
        DisplaySettingsCallback callback = new DisplaySettingsCallback(context,roleId, true);
        sendRequest(url, method, callback);
    }

    private synchronized void loadScreenInfo(String screenId){
        // An empty id sends an empty screenId parameter and passes -1 to the handler. Otherwise
        // the id becomes a one-bit mask, e.g. "3" gives 1 << 3 = 8. A non-numeric id throws
        // NumberFormatException, which is caught and logged in handleIntent's thread.
        String screenMask = "";
        int parsedScreenId = -1;
        if(!screenId.isEmpty()) {
            parsedScreenId = Integer.parseInt(screenId);
            screenMask = String.valueOf(1 << parsedScreenId);
        }
        String url = new UrlBuilder(AppConfig.getServiceUrl(context), "GetScreenInfo").withScreenId(screenMask).
                withRole(roleId +1).withAppKey(AppConfig.getAppKey(context)).withVersion("1.3.12").
                withTimestamp(0L).getUrl();
        int method = Request.Method.GET;
        ContactsResponseHandler callback = new ContactsResponseHandler(roleId, parsedScreenId);
        sendRequest(url, method, callback);
    }

    private synchronized void loadScreenInfoDefault() {
        // Same as action 3 with screen id 7, so the mask sent is 1 << 7 = 128.
        loadScreenInfo(String.valueOf(7));
    }

    private synchronized void reportIt(String message) {
        String url = new UrlBuilder(AppConfig.getServiceUrl(context), "ReportIt").
                withRole(roleId + 1).withAppKey(AppConfig.getAppKey(context)).
                withVersion("1.3.12").getUrl();
        int method = Request.Method.POST;
        // The message is sent as a JSON body with a single Message key. If building the body
        // fails, the report is dropped without calling any callback.
        JSONObject jsonBody = new JSONObject();
        String body = null;
        try {
            jsonBody.put("Message", message);
            body = jsonBody.toString();
        } catch (JSONException e) {
            return;
        }
        ApiResult callback = new ApiResult(context, ApiResult.Announcement.ReportIt);
        sendRequestWithBody(url, method, callback, body);
    }

    private synchronized void registerDevice(String pushToken) {
        String url = new UrlBuilder(AppConfig.getServiceUrl(context), "RegisterDevice").
            withAppKey(AppConfig.getAppKey(context)).withVersion("1.3.12").
            withRole(roleId + 1).getUrl();
        int method = Request.Method.POST;
        JSONObject jsonBody = new JSONObject();
        String body = null;
        // The body carries the device id, the push token and OS code 1. Any exception while
        // building or queuing resets the stored sentTokenToServer flag to false and gcmToken to
        // empty.
        try{
            jsonBody.put("DeviceID", DeviceInfo.getDeviceId(context));
            jsonBody.put("RegID",pushToken);
            jsonBody.put("OS", 1);
            body = jsonBody.toString();
            ApiResult callback = new ApiResult(context, ApiResult.Announcement.RegisterDevice);
            sendRequestWithBody(url, method, callback, body);
        } catch (Exception e){
            PreferenceUtil.putValue(context, "", "sentTokenToServer", false);
            PreferenceUtil.putValue(context, "", "gcmToken", "");
        }
    }

    /**
     * Maps the action code to one call. 0 looks up the API URL, 14 starts the registration
     * service, and 13 registers the device with the data as token. 2 and 1 load display settings
     * without and with a role. 3 loads screen info for the data, 4 news, 5 the event URL, 6
     * notifications, 7 courses and 8 staffs. 9 reports the data as a message, 10 loads the
     * brochure and 11 the default screen info. Any other code, including the -1 default, does
     * nothing.
     */
    private void dispatchAction(int action, String data) {
        if(action == 0){
            loadApiUrl();
        } else if (action == 14) {
            startRegistration();
        }else if (action == 13) {
            registerDevice(data);
        }else if(action == 2) {
            loadDisplaySettings(roleId);
        }else if(action == 1) {
            loadDisplaySettingsForRole(roleId);
        }else if(action == 3){
            loadScreenInfo(data);
        } else if(action == 4){
            loadNews(data);
        } else if (action == 5) {
            loadEventUrl();
        } else if (action == 6) {
            loadNotifications();
        } else if (action == 7) {
            loadCourses(data);
        } else if (action == 8) {
            loadStaffs(data);
        } else if (action == 9) {
            reportIt(data);
        } else if (action == 10) {
            loadBrochure();
        } else if (action == 11) {
            loadScreenInfoDefault();
        }
    }

    private void startRegistration() {
        RegistrationIntentService.start(context);
    }

    //common code for building a request and sending it
    private void sendRequest(String url, int method, ResultCallback callback){
        // GET calls pass an empty body, which getBody treats as no body at all.
        sendRequestWithBody(url, method, callback, "");
    }


    private void sendRequestWithBody(final String url, final int method, final ResultCallback callback, final String body){
        // Stored network state 0 fails at once with onError. -1 means unknown: it triggers a live
        // check whose result is cached as 1 or 0. Any other value goes straight to the request.
        int connectionState = CampusAffairs.getInstance().getPopupPreferences().getNetworkState();
        if(connectionState ==  0){
            if(callback != null){
                callback.onError(65283, context.getResources().getString(R.string.generic_error));
            }
            return;
        }

        if(connectionState == -1){
            //check network connection
            boolean isConnected = new NetworkStatus(context).isOnline();
            //remember the result
            CampusAffairs.getInstance().getPopupPreferences().setNetworkState(isConnected ? 1 : 0);
            // The return sits inside the callback check, so an offline request with a null
            // callback is still queued.
            if(!isConnected && callback!=null){
                callback.onError(65283, context.getResources().getString(R.string.generic_error));
                return;
            }
        }

        // Any exception while parsing or dispatching is shown as a short toast when it has a
        // message; it never reaches the callback.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    ResponseDispatcher dispatcher = new ResponseDispatcher(context);
                    if(AppConfig.hasKey(response, "WebConsoleResponse")) {
                        JSONObject webConsoleResponse = response.getJSONObject("WebConsoleResponse");
                        dispatcher.dispatch(webConsoleResponse, callback, method);

                        // After dispatch, the Result object is parsed a second time only to decide
                        // whether a RegisterDevice call should be resent.
                        ApiResponse apiResponse = new ApiResponse();
                        apiResponse.parse(response.getJSONObject("WebConsoleResponse").
                                getJSONObject("Result"));
                        if(!apiResponse.isOk() && url.contains("RegisterDevice")){
                            // A non-OK RegisterDevice result resends the same URL, body and
                            // callback. The count is never reset, so at most 3 resends happen in
                            // total.
                            if(retryCount < 3) {
                                retryCount++;
                                sendRequestWithBody(url, method, callback, body);
                            }
                        }
                    }
                    else if(url.contains("/GetApiUrl")){
                        // Only the API URL lookup is dispatched without the wrapper; any other
                        // unwrapped response reaches no callback.
                        dispatcher.dispatch(response, callback, method);
                    }
                }catch (Exception ex){
                    if(ex.getMessage() != null)
                        Toast.makeText(context, ex.getMessage(),Toast.LENGTH_SHORT).show();
                }

            }
        };
        // Maps Volley error types to a code and message for the callback; a null callback ignores
        // all errors. Volley's NoConnectionError is a subclass of NetworkError, so it must be
        // tested before NetworkError to get its own code.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback == null)
                    return;
                if (error instanceof TimeoutError) {
                    callback.onError(65282, context.getResources().getString(R.string.generic_server_not_availbale));
                } else if (error instanceof ServerError) {
                    // Both branches of the 404 test end with the same server-unavailable error, so
                    // onError is called exactly once either way.
                    if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND){

                    }else {
                        callback.onError(65282, context.getResources().getString(R.string.generic_server_not_availbale));
                        return;
                    }
                    callback.onError(65282, context.getResources().getString(R.string.generic_server_not_availbale));
                } else if (error instanceof com.android.volley.AuthFailureError) {
                    callback.onError(65285, context.getResources().getString(R.string.auth_failed));
                } else if (error instanceof com.android.volley.ParseError) {
                    callback.onError(65284, context.getResources().getString(R.string.parsing_failed));
                } else if (error instanceof com.android.volley.NoConnectionError) {
                    callback.onError(65283, context.getResources().getString(R.string.generic_error));
                } else if (error instanceof com.android.volley.NetworkError) {
                    callback.onError(65281, context.getResources().getString(R.string.no_network_connection));
                }else{
                    callback.onError(65283, context.getResources().getString(R.string.generic_error));
                }
            }
        };
        // The body is passed as null here; the getBody override below supplies it for POST calls.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(method,
                url, null,listener , errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // A new token is generated from the app key each time Volley asks for headers, so
                // every send carries different random parts.
                String token = new TokenGenerator().generateToken(AppConfig.getAppKey(context));
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("AuthToken", token);
                return headers;
            }

            @Override
            public byte[] getBody() {
                if (body != null && !body.isEmpty()) {
                    // String.getBytes encodes with the platform default charset.
                    return body.getBytes();
                }
                return super.getBody();
            }
        };

        // GET requests time out after 15 s and POST requests after 30 s. Each allows one Volley
        // retry with backoff multiplier 1.0.
        int socketTimeout = 30000;//30 seconds
        if(method == Request.Method.GET)
            socketTimeout = 15000;
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(socketTimeout, 1, 1.0F));
        // Uses the app-wide request queue, so Volley delivers the listeners, not the worker thread
        // started in handleIntent.
        CampusAffairs.getInstance().getRequestQueue().add(request);
    }

    /**
     * Each intent gets its own thread. Interned string literals are one shared object, so
     * synchronizing on the literal serializes field writes and dispatch across all handlers. A
     * missing action yields -1, missing actiondata becomes empty, lt defaults to 1, and a missing
     * or -1 RoleId falls back to the stored current role.
     */
    public void handleIntent(final Intent intent) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    if(intent != null){
                        synchronized ("SyncHandler") {
                            int action = intent.getIntExtra("action",-1);
                            String actionData = intent.getStringExtra("actiondata");
                            if(actionData == null)
                                actionData = "";
                            loginType = intent.getIntExtra("lt", 1);
                            roleId = intent.getIntExtra("RoleId", -1);
                            if(roleId == -1)
                                roleId = CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId();
                            dispatchAction(action, actionData);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from dispatch is only logged under the MainService tag; no
                    // callback is told.
                    Log.e("MainService",e.getMessage()!=null?e.getMessage():"Unknown Exception");
                }
            }
        };
        t.start();
    }
}
