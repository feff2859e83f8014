package com.wellavan.campusaffairs.model;

public class Course extends BaseItem {

    private String name, description;
    private int typeId;

    /**
     * Constructor
     *
     * @param id   The item id
     * @param type The item type
     */
    public Course(long id, int type) {
        // Id and type pass straight to BaseItem. The type id stays 0 until setTypeId is called.
        super(id, type);
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }
}
