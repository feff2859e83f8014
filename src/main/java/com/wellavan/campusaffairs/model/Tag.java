package com.wellavan.campusaffairs.model;

public class Tag extends BaseItem {

    private String label;

    /**
     * Constructor
     *
     * @param id   The item id
     * @param type The item type
     */
    public Tag(long id, int type) {
        super(id, type);
    }

    public long getId() {
        return id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // String conversion shows the label, and gives null when no label was set.
        return label;
    }
}
