/*
 * Holds one announcement: its intro text, PDF link and timestamp, on top of the id shared by all
 * items.
 */
package com.wellavan.campusaffairs.model;

public class Announcement extends BaseItem {

    private String intro;
    private String pdfUrl;
    private long timestamp;

    /**
     * Constructor
     *
     * @param id The item id
     */
    public Announcement(long id) {
        // The id is also used as the type, cast to int; for example, id 5 gives type 5, while ids
        // beyond int range keep only their low 32 bits.
        super(id, (int) id);
    }

    public long getId() {
        return id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getIntro() {
        return intro;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getPdfUrl() {
        return this.pdfUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
