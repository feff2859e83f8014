/*
 * Holds each VEVENT property as raw text; every field starts as an empty string, so an absent
 * property reads as empty, never null.
 */
package com.wellavan.campusaffairs.model;

/**
 * One VEVENT as CalendarImporter reads it. startDate and endDate hold all-day values (VALUE=DATE),
 * startDateTime and endDateTime timed values in UTC.
 */
public class CalendarEvent {
    public String uid = "";
    public String summary = "";
    public String description = "";
    public String startDate = "";
    public String endDate = "";
    public String startDateTime = "";
    public String endDateTime = "";
    public String timestamp = "";
    public String created = "";
    public String recurrenceRule = "";
}
