/*
 * Every field starts empty rather than null, and events starts as an empty list for the reader to
 * fill.
 */
package com.wellavan.campusaffairs.model;

import java.util.ArrayList;

/**
 * An iCalendar file as CalendarImporter reads it
 */
public class CalendarData {
    public String productId = "";
    public String version = "";
    public String timeZone = "";
    public boolean completed = false;
    public ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
}
