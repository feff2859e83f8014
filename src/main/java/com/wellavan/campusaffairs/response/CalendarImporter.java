/*
 * Parses an iCalendar text file into a CalendarData held in a field, then writes its events to the
 * app's cache. importCalendar matches each line by substring. It opens a CalendarEvent at
 * BEGIN:VEVENT, adds it to calendarData.events at END:VEVENT, and appends folded continuation
 * lines to the last SUMMARY or DESCRIPTION. storeEvents reads that same field, so it depends on
 * importCalendar having filled it first. Depending on appId, the events become either one Event
 * for updateRssEvent or Contact rows passed through a save, delete, insert and delete sequence,
 * with the helpers turning raw dates into yyyy-MM-dd HH:mm:ss text and undoing text escapes.
 */
package com.wellavan.campusaffairs.response;

import android.text.TextUtils;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.model.CalendarData;
import com.wellavan.campusaffairs.model.CalendarEvent;
import com.wellavan.campusaffairs.model.Contact;
import com.wellavan.campusaffairs.model.Event;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads an iCalendar file line by line into a CalendarData, then writes its events to the cache
 * under the url id the caller gives. The import runs only when the first line contains
 * BEGIN:VCALENDAR.
 */
public class CalendarImporter {

    /**
     * appId picks between the two storage paths in storeEvents, and decides whether unfolded
     * DESCRIPTION lines get a trailing newline.
     */
    private String filePath;
    private String appId;

    /**
     * Set when the header line is seen; the IOException handler uses its nullness to decide
     * whether anything can be stored.
     */
    private CalendarData calendarData = null;

    public CalendarImporter(String filePath, String appId) {
        this.filePath = filePath;
        this.appId = appId;
    }

    /**
     * Turns either an all-day date (dateFrom) or a UTC date-time (timeFrom) into yyyy-MM-dd
     * HH:mm:ss text in the zone named by tzid; dateFrom wins when both are set. Any failure is
     * swallowed and yields an empty string, which storeEvents treats as a reason to skip the
     * event.
     */
    private String toLocalDateTime(String tzid, String dateFrom, String timeFrom) {
        String date = "";

        try {
            if (!TextUtils.isEmpty(dateFrom)) {
                // VALUE=DATE
                TimeZone timeZone = parseTimeZone(tzid);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
                sdf.setTimeZone(timeZone);
                // Midnight is appended because an all-day value has no time part; parsing and
                // formatting share one zone, so the date is kept and the time reads 00:00:00.
                Date localDateTime = sdf.parse(dateFrom.trim() + " 000000");
                sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
                date = sdf.format(localDateTime.getTime());
            } else if (!TextUtils.isEmpty(timeFrom)) {
                // VALUE=DATE-TIME
                String dateTime = timeFrom;
                // Values from plain DTSTART: lines may lack the trailing Z while parseTzidDate
                // output has it; adding one makes both fit the pattern below.
                if (!dateTime.endsWith("Z")) {
                    dateTime += "Z";
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                // The value is read as UTC and shown in the calendar zone: with a zone two hours
                // ahead of UTC, 09:30:00 UTC comes out as 11:30:00.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date utcDateTime = sdf.parse(dateTime.trim());
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                outputFormat.setTimeZone(parseTimeZone(tzid));

                date = outputFormat.format(utcDateTime);
            }
        } catch (Exception ex) {
        }

        return date;
    }

    /**
     * presentEventUids keeps each UID once, already quoted for the comma-joined list; a UID seen
     * earlier marks the event as a repeated occurrence.
     */
    private void storeEvents(String urlId) {
        ArrayList<Contact> occurrences = new ArrayList<Contact>();
        ArrayList<Contact> presentOccurrences = new ArrayList<Contact>();
        List<String> presentEventUids = new ArrayList<String>();

        // Reassigned on every pass of the appId branch, so after the loop it holds only the last
        // calendar event, and its being non-null picks the storage path below.
        Event event = null;

        for (CalendarEvent calendarEvent : calendarData.events) {
            boolean exists = false;
            String quotedUid = quoteLiteral(calendarEvent.uid);
            // A repeated UID marks a later occurrence; its row goes to presentOccurrences instead
            // of occurrences.
            if (presentEventUids.contains(quotedUid)) {
                exists = true;
            } else {
                presentEventUids.add(quotedUid);
            }

            // Start and end go through formatDateTime, which keeps the clock time as written, and
            // land in the description and summary fields.
            if (appId.equalsIgnoreCase("com.campusaffairs.northlandcaps")) {
                String startTime = formatDateTime(calendarEvent.startDateTime);
                String endTime = formatDateTime(calendarEvent.endDateTime);
                event = new Event(-1L, urlId, calendarEvent.uid);
                event.setTitle(unescapeText(calendarEvent.summary));
                event.setHost(unescapeText(calendarEvent.description));
                event.setFeatured(!TextUtils.isEmpty(calendarEvent.startDate));
                event.setDescription(startTime);
                event.setSummary(endTime);
                // This test replaces the featured value set just above: a start value containing T
                // clears it, any other sets it.
                if(calendarEvent.startDateTime.contains("T")){
                    event.setFeatured(false);
                }else{
                    event.setFeatured(true);
                }
                if (event.getTitle().isEmpty()) {
                    event.setTitle("(No title)");
                }


            } else {

                String dateFrom = toLocalDateTime(calendarData.timeZone, calendarEvent.startDate, calendarEvent.startDateTime);
                String dateTo = toLocalDateTime(calendarData.timeZone, calendarEvent.endDate, calendarEvent.endDateTime);

                if (!TextUtils.isEmpty(dateFrom)) {
                    Contact occurrence = new Contact(-1L, urlId, calendarEvent.uid);
                    occurrence.setTitle(unescapeText(calendarEvent.summary));
                    occurrence.setPhone(unescapeText(calendarEvent.description));
                    occurrence.setActive(!TextUtils.isEmpty(calendarEvent.startDate));
                    occurrence.setDepartment(dateFrom);
                    occurrence.setOffice(dateTo);

                    if (occurrence.getTitle().isEmpty()) {
                        occurrence.setTitle("(No title)");
                    }

                    if (exists) {
                        presentOccurrences.add(occurrence);
                    } else {
                        occurrences.add(occurrence);
                    }

                }
            }
        }

        if (event != null) {
            CampusAffairs.getInstance().getDatabaseHelper().updateRssEvent(event, urlId);

        } else {
            CampusAffairs.getInstance().getDatabaseHelper().saveOccurrences(occurrences, urlId);
            CampusAffairs.getInstance().getDatabaseHelper().deleteOccurrences(urlId);
            CampusAffairs.getInstance().getDatabaseHelper().insertOccurrences(presentOccurrences, urlId);
            // The UIDs arrive as one comma-separated string of quoted literals, for example
            // 'a','b' for UIDs a and b.
            CampusAffairs.getInstance().getDatabaseHelper().deleteEventData(TextUtils.join(",", presentEventUids),
                    urlId);
        }
    }

    /**
     * Doubles inner quotes and wraps the result, so it's becomes 'it''s'; a null value becomes
     * 'null' through String.valueOf.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Neither formatter is given a zone, so both use the device default and the parse and format
     * cancel out, so 09:30:00 with a Z suffix stays 09:30:00. A value without T is read as an
     * all-day date at midnight, and parse errors or empty input give an empty string.
     */
    private String formatDateTime(String timeFrom) {
        String date = "";

        try {

            if (!TextUtils.isEmpty(timeFrom)) {
                if (timeFrom.contains("T")) {
                    String dateTime = timeFrom;
                    if (!dateTime.endsWith("Z")) {
                        dateTime += "Z";
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                    Date utcDateTime = sdf.parse(dateTime.trim());
                    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                    date = outputFormat.format(utcDateTime);

                } else {

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
                    Date localDateTime = sdf.parse(timeFrom.trim() + " 000000");
                    sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
                    date = sdf.format(localDateTime.getTime());

                }

            }

        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return date;
    }

    /**
     * A double backslash before n is first swapped for a placeholder so the \n step does not turn
     * it into a newline; after \\ becomes \, the placeholder is restored as backslash and n. Null
     * or empty input gives an empty string.
     */
    private String unescapeText(String text) {
        if (!TextUtils.isEmpty(text)) {
            return text.replace("\\,", ",").replace("\\;", ";").replace("\\\\n", "##xx0n0xx##")
                    .replace("\\n", "\n").replace("\\\\", "\\").replace("##xx0n0xx##", "\\n");
        }

        return "";
    }

    /**
     * A blank name falls back to UTC; TimeZone.getTimeZone returns GMT for an ID it does not
     * recognise.
     */
    private TimeZone parseTimeZone(String timeZone) {
        if (TextUtils.isEmpty(timeZone.trim())) {
            timeZone = "UTC";
        } else {
            timeZone = timeZone.trim();
        }
        return TimeZone.getTimeZone(timeZone);
    }

    /**
     * Splits at the first colon only, so DESCRIPTION:a:b gives a:b; a line with no colon gives an
     * empty string.
     */
    private String valueAfterColon(String line) {
        int colonIndex = line.indexOf(":", 0);
        if (colonIndex != -1 && colonIndex < (line.length() + 1)) {
            return line.substring(colonIndex + 1);
        }

        return "";
    }

    /**
     * Turns a DTSTART;TZID=Zone:local-time line into a UTC value ending in Z, the shape a plain
     * DTSTART: value has. The local time is parsed in the named zone and reformatted in UTC, so
     * with a zone one hour ahead a local 09:00:00 becomes 08:00:00. A missing time part or a bad
     * value throws inside the try and gives an empty string.
     */
    private String parseTzidDate(String line) {
        try {
            String[] parts = line.split("=");
            if (parts.length > 1) {
                String[] tzidAndTime = parts[1].split(":");
                if (tzidAndTime.length > 0) {
                    TimeZone timeZone = TimeZone.getTimeZone(tzidAndTime[0].trim());

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
                    sdf.setTimeZone(timeZone);
                    Date localDateTime = sdf.parse(tzidAndTime[1].trim());
                    sdf.applyPattern("yyyyMMdd'T'HHmmss'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    return sdf.format(localDateTime);
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return "";
    }

    /**
     * Returns true when the header line was found and the file was read to the end; on an
     * IOException the result is whether calendarData has been set. storeEvents runs whenever the
     * result is true.
     */
    public boolean importCalendar(String urlId) {
        boolean result = false;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(filePath);
            // Get the object of DataInputStream
            DataInputStream in = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;

            // Read the lines of the file
            strLine = br.readLine();
            // Only the first line is checked; any other first line means the file is skipped and
            // false is returned.
            if (strLine != null && strLine.contains("BEGIN:VCALENDAR")) {
                calendarData = new CalendarData();
                String lastOpenTag = "";
                CalendarEvent calendarEvent = null;

                // Branches are tried top to bottom and the first substring match wins, so a
                // continuation line whose text contains a name such as LOCATION: is taken as that
                // property instead of being appended.
                while ((strLine = br.readLine()) != null) {

                    if (strLine.contains("PRODID:")) {
                        calendarData.productId = valueAfterColon(strLine);
                    } else if (strLine.contains("VERSION:")) {
                        calendarData.version = valueAfterColon(strLine);
                    } else if (strLine.contains("X-WR-TIMEZONE:")) {
                        calendarData.timeZone = valueAfterColon(strLine);
                    } else if (strLine.contains("BEGIN:VEVENT")) {
                        calendarEvent = new CalendarEvent();
                        // Property branches clear lastOpenTag so that a later unmatched line is
                        // not added to an earlier SUMMARY or DESCRIPTION; the UID and RRULE
                        // branches leave it unchanged.
                        lastOpenTag = "";
                    } else if (strLine.contains("DTSTART;VALUE=DATE:") && calendarEvent != null) {
                        lastOpenTag = "";
                        calendarEvent.startDate = valueAfterColon(strLine);
                    } else if (strLine.contains("DTSTART;TZID=") && calendarEvent != null) {
                        lastOpenTag = "";
                        // TZID values are converted to UTC here, while VALUE=DATE values stay as
                        // raw date text for toLocalDateTime.
                        calendarEvent.startDateTime = parseTzidDate(strLine);
                    } else if (strLine.contains("DTEND;VALUE=DATE:") && calendarEvent != null) {
                        lastOpenTag = "";
                        calendarEvent.endDate = valueAfterColon(strLine);
                    } else if (strLine.contains("DTEND;TZID=") && calendarEvent != null) {
                        lastOpenTag = "";
                        calendarEvent.endDateTime = parseTzidDate(strLine);
                    } else if (strLine.contains("DTSTART:") && calendarEvent != null) {
                        lastOpenTag = "";
                        calendarEvent.startDateTime = valueAfterColon(strLine);
                    } else if (strLine.contains("DTEND:") && calendarEvent != null) {
                        lastOpenTag = "";
                        calendarEvent.endDateTime = valueAfterColon(strLine);
                    } else if (strLine.contains("DTSTAMP:") && calendarEvent != null) {
                        lastOpenTag = "";
                        calendarEvent.timestamp = valueAfterColon(strLine);
                    } else if (strLine.contains("CREATED:") && calendarEvent != null) {
                        lastOpenTag = "";
                        calendarEvent.created = valueAfterColon(strLine);
                    } else if (strLine.contains("DESCRIPTION:") && calendarEvent != null) {
                        lastOpenTag = "DESCRIPTION:";
                        calendarEvent.description = valueAfterColon(strLine);
                    } else if (strLine.contains("SUMMARY:") && calendarEvent != null) {
                        lastOpenTag = "SUMMARY:";
                        calendarEvent.summary = valueAfterColon(strLine);
                    } else if (strLine.contains("UID:") && calendarEvent != null) {
                        calendarEvent.uid = valueAfterColon(strLine);
                    } else if (strLine.contains("RRULE:") && calendarEvent != null) {
                        calendarEvent.recurrenceRule = valueAfterColon(strLine);
                    } else if (calendarEvent != null && (strLine.contains("LAST-MODIFIED:")
                            || strLine.contains("CLASS:") || strLine.contains("SEQUENCE:")
                            || strLine.contains("TRANSP:") || strLine.contains("STATUS:")
                            || strLine.contains("LOCATION:")
                            || strLine.contains("ATTENDEE;X-NUM-GUESTS="))) {
                        lastOpenTag = "";
                    } else if (strLine.contains("END:VEVENT")) {
                        calendarData.events.add(calendarEvent);
                        calendarEvent = null;
                        lastOpenTag = "";
                    } else if (strLine.contains("END:VCALENDAR")) {
                        calendarData.completed = true;
                    } else if (calendarEvent != null && !strLine.contains("END:VCALENDAR")
                            && !strLine.contains("END:VEVENT")) {
                        // folded continuation line of the last open property
                        if (lastOpenTag.equalsIgnoreCase("SUMMARY:")) {
                            String summary = calendarEvent.summary;
                            // A folded line begins with one space that belongs to the folding in
                            // RFC 5545, so only that first character is dropped.
                            if (strLine.startsWith(" ")) {
                                summary += strLine.substring(1);
                            } else {
                                summary += strLine;
                            }
                            calendarEvent.summary = summary;

                        } else if (lastOpenTag.equalsIgnoreCase("DESCRIPTION:")) {
                            String description = calendarEvent.description;

                            if (appId.equalsIgnoreCase("com.campusaffairs.northlandcaps")) {
                                if (strLine.startsWith(" ")) {
                                    description += strLine.substring(1);
                                } else {
                                    // For this appId a line without the leading space is treated
                                    // as a new line of text and followed by a newline.
                                    description += strLine +"\n";
                                }
                            } else {
                                if (strLine.startsWith(" ")) {
                                    description += strLine.substring(1);
                                } else {
                                    description += strLine;
                                }
                            }

                            calendarEvent.description = description;
                        } else {
                            lastOpenTag = "";
                        }
                    }
                }

                in.close();
                result = true;
            } else {
                in.close();
            }

        } catch (IOException io) {
            // a read error keeps the events parsed so far
            result = calendarData != null;
            // The normal close calls were skipped, so the file stream is closed here.
            try {
                if (fis != null) fis.close();
            } catch (IOException ignored) {
            }
        }

        if (result) {
            storeEvents(urlId);
        }

        return result;
    }


}
