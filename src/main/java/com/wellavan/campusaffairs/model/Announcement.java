package com.wellavan.campusaffairs.model;

public class Announcement extends BaseItem {

    private String title;
    private String body;
    private long timestamp;

    /**
     * Constructor
     *
     * @param id The item id
     */
    public Announcement(long id) {
        // The type is the id cast to int, so ids beyond the int range wrap. Example: id 4294967297
        // gives type 1.
        super(id, (int) id);
    }

    public long getId() {
        return id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return this.body;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
