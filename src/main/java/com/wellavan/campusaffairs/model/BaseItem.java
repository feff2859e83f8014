package com.wellavan.campusaffairs.model;

/**
 * Abstract base item object
 */
public abstract class BaseItem {

    /**
     * Both fields default to 0 when a constructor does not set them.
     */
    protected long id;
    protected int type;

    public BaseItem() {
    }

    public BaseItem(long id) {
        this.id = id;
    }

    /**
     * Constructor with object type
     *
     * @param id   The item id
     * @param type The object type
     */
    public BaseItem(long id, int type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Each subclass returns the stored id.
     */
    public abstract long getId();
}
