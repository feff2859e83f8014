/*
 * Builds request URLs by joining a base URL and an action name, then adding key=value pairs
 * through chained with* calls that all go through appendParam.
 */
package com.wellavan.campusaffairs.util;

public class UrlBuilder {
    private String url;
    private boolean firstParam;

    public UrlBuilder(String baseUrl, String action){
        // No separator is added between base and action, so one of them must supply any slash.
        this.url = String.format("%s%s",baseUrl,action);
        firstParam = true;
    }

    public UrlBuilder withRole(int role){
        return appendParam("role", String.valueOf(role));
    }

    public UrlBuilder withTimestamp(long ts){
        return appendParam("ts", String.valueOf(ts));
    }

    public UrlBuilder withId(String locationId){
        return appendParam("id", locationId);
    }

    public UrlBuilder appendParam(String key, String value){
        // The first parameter is preceded by /? and later ones by &, e.g. GetBrochure with role 2
        // and ts 0 gives GetBrochure/?role=2&ts=0. Values are appended without URL encoding.
        url += firstParam? String.format("/?%s=%s", key, value) :
                String.format("&%s=%s", key, value);
        firstParam = false;
        return  this;
    }

    public String getUrl(){
        return url;
    }

    public UrlBuilder withLoginType(int loginType) {
        return appendParam("lt", String.valueOf(loginType));
    }

    public UrlBuilder withClientTimestamp(long csts) {
        return appendParam("csts", String.valueOf(csts));
    }

    public UrlBuilder withAppKey(String appKey) {
        return appendParam("appkey", appKey);
    }

    public UrlBuilder withScreenId(String screenId) {
        return appendParam("screenId", screenId);
    }

    public UrlBuilder withVersion(String version) {
        return appendParam("version", version);
    }
}
