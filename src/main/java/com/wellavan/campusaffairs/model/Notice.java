package com.wellavan.campusaffairs.model;

import com.wellavan.campusaffairs.CampusAffairs;

public class Notice extends BaseItem {

    private long timestamp;
    private String title, url;
    private boolean read = false, pinned = false;
    private int priority;

    /**
     * Constructor
     *
     * @param id   The item id
     * @param type The item type
     */
    public Notice(long id, int type) {
        super(id, type);
    }

    public long getId() {
        return id;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Set the read status and, when read, mark it as seen for the current role
     *
     * @param read The read status of the item
     */
    public void setReadAndNotify(boolean read) {
        // Only true writes to the database, marking the item seen for the current role id. False
        // only changes the field.
        this.read = read;
        if (read) {
            // Marks the notification as seen
            CampusAffairs.getInstance().getDatabaseHelper()
                    .markNotificationSeen(
                            this,
                            CampusAffairs.getInstance().getPopupPreferences()
                                    .getCurrentRoleId());

        }
    }

    public int getType() {
        return type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Changes the field only, with no database write; use setReadAndNotify to record the read.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public String getTitle() {
        return title;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPinned() {
        return pinned;
    }

    public int getPriority() {
        return priority;
    }
}
