package com.wellavan.campusaffairs.model;

/**
 * Attachment item object
 */
public class Attachment extends BaseItem {

    private boolean selected = false;
    private String name;

    /**
     * Constructor
     *
     * @param name     The name of the attachment
     * @param selected Whether this attachment is selected or not
     */
    public Attachment(String name, boolean selected) {
        // Id and type are always 0, so attachments are told apart only by name.
        super(0, 0);
        this.name = name;
        this.selected = selected;
    }


    public long getId() {
        return id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getName() {
        return name;
    }
}
