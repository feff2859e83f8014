package com.wellavan.campusaffairs.model;

public class Course extends BaseItem {

    private String name, code;
    private int credits;

    /**
     * Constructor
     *
     * @param id   The item id
     * @param type The item type
     */
    public Course(long id, int type) {
        // Id and type pass straight to BaseItem. Credits stay 0 until setCredits is called.
        super(id, type);
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public String getName() {
        return name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCredits() {
        return credits;
    }

    public String getCode() {
        return code;
    }

    public int getType() {
        return type;
    }
}
