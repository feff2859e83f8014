/*
 * A plain staff record: the id and role id go to BaseItem's constructor, and the rest is set
 * afterwards. The strings stay null and the timestamp stays 0 until their setters are called.
 */
package com.wellavan.campusaffairs.model;

/**
 * Staff item object; the type holds the role the member was fetched for
 */
public class StaffMember extends BaseItem {

    private String name, hq, email, pictureUrl, profile;
    private long timestamp;

    public StaffMember(long id, int roleId) {
        super(id, roleId);
    }

    public long getId() {
        return id;
    }

    /**
     * Reads the inherited type field, not a separate role field.
     */
    public int getRoleId() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHq() {
        return hq;
    }

    public void setHq(String hq) {
        this.hq = hq;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
