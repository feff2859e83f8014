/*
 * Walks an RSS document with a pull parser, filling an Event from the text of each item's child
 * elements. URLs of events that saveRssEvent accepts are collected as quoted literals and passed
 * as one comma-joined string to deleteRssEvents after the walk. The returned list is always empty,
 * so results reach only the cache.
 */
package com.wellavan.campusaffairs.response;

import android.text.TextUtils;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.model.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Walks an RSS feed with a pull parser and saves each item element as an Event under the given
 * url id.
 */
public class RssFeedParser {

    /**
     * Quotes a value for the comma-joined list, doubling inner quotes: it's becomes 'it''s'.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    public ArrayList<Event> parseFeed(XmlPullParser parser, String urlId) {

        String itemTag = "item";
        boolean itemStarted = false;
        ArrayList<Event> emptyResult = new ArrayList<>();
        Event event = null;
        // Holds the text of the latest TEXT event; each END_TAG inside an item assigns it to the
        // field named by that tag.
        String text = null;
        List<String> presentEventUrls = new ArrayList<String>();

        try {
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals(itemTag)) {
                            event = new Event(-1L);
                            itemStarted = true;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        if (itemStarted) {
                            if (name.equals("title")) {
                                event.setTitle(text);
                            } else if (name.equals("link")) {
                                event.setDate(text);
                            } else if (name.equals("description")) {
                                // Only the part after the first </span> is used, and words[1] is
                                // read as an MM/dd/yyyy date, which fits text that has a space
                                // before the date; the result is stored as Date.toString text.
                                String[] parts = text.split("</span>");
                                if (parts.length > 1 && !TextUtils.isEmpty(parts[1])) {
                                    String[] words = parts[1].split(" ");
                                    // parse the date that follows the span
                                    SimpleDateFormat dateParser = new SimpleDateFormat("MM/dd/yyyy");
                                    event.setLocation(String.valueOf(dateParser.parse(words[1])));
                                }
                            } else if (name.equalsIgnoreCase("guid")) {
                                if (text != null) {
                                    // Every occurrence of ID is removed from the guid text before
                                    // it becomes the URL.
                                    text = text.replace("ID", "");
                                    event.setUrl(text);
                                }
                            } else if (name.equals(itemTag)) {
                                // Only events the save accepts have their URL added to the list
                                // passed to deleteRssEvents.
                                if (CampusAffairs.getInstance().getDatabaseHelper().saveRssEvent(event, urlId)) {

                                    presentEventUrls.add(quoteLiteral(event.getUrl()));
                                }


                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
            // Reached only when the whole document is walked; any exception, such as a failed date
            // parse, skips this call.
            CampusAffairs.getInstance().getDatabaseHelper().deleteRssEvents(TextUtils.join(",", presentEventUrls),
                    urlId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emptyResult;
    }
}
