/*
 * Holds one directory contact: name, email, phone, title, department and office, plus active and
 * favorite flags. It has three constructors, and each one fills a different subset of these
 * fields. The phone can only be filled through setPhone, and the title, department, office and
 * active flag can also be changed later through setters. Getters read the fields back, except
 * email, which has none.
 */
package com.wellavan.campusaffairs.model;

public class Contact extends BaseItem {

    private String name, email, phone, title, department, office;
    private boolean active, favorite;

    /**
     * Stores only id, title and name. Every other field stays unset and type stays 0.
     */
    public Contact(long id, String title, String name) {
        this.id = id;
        this.title = title;
        this.name = name;

    }

    /**
     * Fills every field except phone, which stays null until setPhone is called; type stays 0.
     */
    public Contact(long id, String email, String name, String title, String department, String office, boolean active, boolean favorite) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.title = title;
        this.department = department;
        this.office = office;
        this.active = active;
        this.favorite = favorite;
    }

    /**
     * Keeps only id, name and favorite; title, department, office and phone stay null, active
     * stays false and type stays 0.
     */
    public Contact(long id, String email, String name, boolean favorite) {
        this.id = id;
        this.name = name;
        this.favorite = favorite;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTitle() {
        return title;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getPhone() {
        return phone;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDepartment() {
        return department;
    }

    public String getOffice() {
        return office;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFavorite() {
        return favorite;
    }

}
