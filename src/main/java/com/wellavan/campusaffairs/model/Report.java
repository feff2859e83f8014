package com.wellavan.campusaffairs.model;

/**
 * Report item object
 */
public class Report extends BaseItem {

    private String title, description, author, category;
    /**
     * The timestamp defaults to the creation time in epoch seconds. Size defaults to 0.
     */
    private long timestamp = System.currentTimeMillis() / 1000, size;

    /**
     * Constructor
     *
     * @param id   The item id
     * @param type The item type
     */
    public Report(long id, int type) {
        // The type is kept and read back through getType.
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

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public long getSize() {
        return size;
    }

}
