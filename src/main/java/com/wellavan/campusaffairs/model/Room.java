package com.wellavan.campusaffairs.model;

/**
 * Room item object
 */
public class Room extends BaseItem {

    private String name;
    /**
     * Floor and capacity stay -1 unless a value is passed in or set.
     */
    private int floor = -1, capacity = -1;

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
     * Constructor with floor and capacity information
     *
     * @param id       The item id
     * @param name     The room name or number
     * @param floor    The room floor level
     * @param capacity The room capacity
     */
    public Room(long id, String name, int floor, int capacity) {
        // Sets the id through setId instead of super. Both write the same field.
        setId(id);
        setName(name);
        setFloor(floor);
        setCapacity(capacity);
    }

    public long getId() {
        return id;
    }

    public void setFloor(int floor) {
        this.floor = floor;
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

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getFloor() {
        return floor;
    }

    public int getCapacity() {
        return capacity;
    }
}
