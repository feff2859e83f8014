package com.wellavan.campusaffairs.model;

/**
 * Room item object
 */
public class Room extends BaseItem {

    private String name;
    /**
     * The icon and the badge count stay -1 unless a value is passed in or set.
     */
    private int iconResId = -1, badgeCount = -1;

    /**
     * Default Constructor
     */
    public Room() {
    }

    /**
     * Constructor
     *
     * @param id   The item id
     * @param name The room name or identifier
     */
    public Room(long id, String name) {
        super(id);
        setName(name);
    }

    /**
     * Constructor with icon and badge count
     *
     * @param id       The item id
     * @param name     The room name or number
     * @param iconResId The drawer icon resource, or -1 for none
     * @param badgeCount The count shown on the badge
     */
    public Room(long id, String name, int iconResId, int badgeCount) {
        setId(id);
        setName(name);
        setIconResId(iconResId);
        setBadgeCount(badgeCount);
    }

    public long getId() {
        return id;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getBadgeCount() {
        return badgeCount;
    }
}
