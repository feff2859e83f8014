package com.wellavan.campusaffairs.model;

/**
 * Report item object
 */
public class Report extends BaseItem {

    private String title, intro, webUrl, pdfUrl;
    /**
     * The timestamp defaults to the creation time in epoch seconds. The pdf time defaults to 0.
     */
    private long timestamp = System.currentTimeMillis() / 1000, pdfTime;

    /**
     * Constructor
     *
     * @param id   The item id
     * @param type The item type
     */
    public Report(long id, int type) {
        super(id, type);
    }

    public long getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setPdfTime(long pdfTime) {
        this.pdfTime = pdfTime;
    }

    public String getTitle() {
        return title;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getIntro() {
        return intro;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public long getPdfTime() {
        return pdfTime;
    }

}
