/*
 * A plain bean whose three fields stay null until set; size is kept as text, not as a number.
 */
package com.wellavan.campusaffairs.model;

/**
 * A calendar feed of a role: its urltable row id, its url and its size
 */
public class EventUrl {

    private String id, url, size;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
