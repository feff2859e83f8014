/*
 * Holds one campus event: title, location, date, url, host, summary and description as plain
 * strings, a featured flag and a status string. Either constructor sets the id; the second also
 * takes title and url, and every other field is filled through setters. Date is kept as text, not
 * parsed.
 */
package com.wellavan.campusaffairs.model;

public class Event extends BaseItem {

    private String title, location, date, url, host, summary, description;
    /**
     * Events start unfeatured until setFeatured(true) is called.
     */
    private boolean featured = false;
    /**
     * Status starts as the string "0" and changes only through setStatus.
     */
    private String status = "0";

    /**
     * Constructor
     *
     * @param id The item id
     */
    public Event(long id) {
        // Passes only the id, so type stays 0 and every text field stays null until set.
        super(id);
    }

    /**
     * Keeps only id, title and url.
     */
    public Event(long id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public String getTitle() {
        return title;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSummary() {
        return summary;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isFeatured() {
        return featured;
    }
}
