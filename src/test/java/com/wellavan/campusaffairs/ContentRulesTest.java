/*
 * Feeds JSON straight into the response handlers and reads the results back from the
 * CacheController database and the DisplaySettings preferences, with no server and no screens.
 * Handlers take a role number first, the same number the cache reads use, and
 * NewsResponseHandler's second argument tells a newer page (1) from an older one (0). All writes
 * and reads go to the app singleton's storage, which these tests share.
 */
package com.wellavan.campusaffairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.cache.DisplaySettings;
import com.wellavan.campusaffairs.model.Attachment;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Notice;
import com.wellavan.campusaffairs.model.Report;
import com.wellavan.campusaffairs.model.StaffMember;
import com.wellavan.campusaffairs.response.NewsResponseHandler;
import com.wellavan.campusaffairs.response.StaffDataHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The rules the tabs rest on: which items a role sees, the timestamps the next request carries,
 * what "no data" clears, and how notifications are grouped.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

    private final CacheController cache = CampusAffairs.getInstance().getDatabaseHelper();
    private final DisplaySettings settings = CampusAffairs.getInstance().getPopupPreferences();

    /**
     * Joins each item's title with ";" and shows group headers, the Attachment items, in square
     * brackets; any other item type fails the cast.
     */
    private static String titles(ArrayList<BaseItem> items) {
        StringBuilder text = new StringBuilder();
        for (BaseItem item : items) {
            text.append(item instanceof Report ? ((Report) item).getTitle()
                    : item instanceof Notice ? ((Notice) item).getTitle() : "[" + ((Attachment) item).getName() + "]").append(';');
        }
        return text.toString();
    }

    @Test
    public void aRoleSeesTheCurrentStudentsNewsOnlyWhenTheServerSaysSo() throws Exception {
        new NewsResponseHandler(0, 1).onResult(new JSONObject(
                "{\"NewsBytes\":[{\"ID\":1,\"Title\":\"Shared\",\"ModifiedTimeStamp\":200}]}"));
        new NewsResponseHandler(2, 1).onResult(new JSONObject(
                "{\"NewsBytes\":[{\"ID\":2,\"Title\":\"Alumni\",\"ModifiedTimeStamp\":100}],\"DisplayCSData\":\"no\"}"));
        // Role 0's item is saved, then role 2's with DisplayCSData "no", so reading role 2 gives
        // only its own item.
        assertEquals("Alumni;", titles(cache.getAllNewsBytes(2, "100")));

        new NewsResponseHandler(2, 1).onResult(new JSONObject("{\"NewsBytes\":[],\"DisplayCSData\":\"yes\"}"));
        // An empty page saying "yes" brings role 0's item into role 2's list, newest first by
        // ModifiedTimeStamp: 200 comes before 100.
        assertEquals("Shared;Alumni;", titles(cache.getAllNewsBytes(2, "100")));
    }

    @Test
    public void theNextRequestAsksForNewsNewerThanTheNewestHeldAndOlderThanTheOldest() throws Exception {
        new NewsResponseHandler(1, 1).onResult(new JSONObject("{\"NewsBytes\":["
                + "{\"ID\":5,\"Title\":\"b\",\"ModifiedTimeStamp\":500},{\"ID\":3,\"Title\":\"a\",\"ModifiedTimeStamp\":300}]}"));
        assertEquals(500, settings.getLastNbUpdateMaxTime(1));
        // The held times come from the page: 500 is the newest and 300 the oldest, whatever order
        // the items arrive in.
        assertEquals(300, settings.getLastNbUpdateMinTime(1));

        // an older page moves only the oldest time
        new NewsResponseHandler(1, 0).onResult(new JSONObject(
                "{\"NewsBytes\":[{\"ID\":2,\"Title\":\"old\",\"ModifiedTimeStamp\":200}]}"));
        assertEquals(500, settings.getLastNbUpdateMaxTime(1));
        // With 0 as the second argument, the page's 200 lowers the minimum from 300 to 200 and
        // leaves the maximum at 500.
        assertEquals(200, settings.getLastNbUpdateMinTime(1));
    }

    @Test
    public void noDataClearsTheSectionAndExistingIdsDropWhatTheServerNoLongerHas() throws Exception {
        StaffDataHandler handler = new StaffDataHandler(2);
        handler.onResult(new JSONObject("{\"Staffs\":[{\"ID\":7,\"Name\":\"Ann\"},{\"ID\":8,\"Name\":\"Bob\"}]}"));
        // An empty Staffs array with ExistingIds "8" removes every held member whose id is not
        // listed, so of 7 and 8 only 8 remains.
        handler.onResult(new JSONObject("{\"Staffs\":[],\"ExistingIds\":\"8\"}"));
        ArrayList<BaseItem> staff = cache.getAllStaffs(2, "");
        assertEquals(1, staff.size());
        assertEquals("Bob", ((StaffMember) staff.get(0)).getName());

        handler.onStatus(110, "There is no staff list for you.");
        // Status 110 empties the role's staff list entirely.
        assertTrue(cache.getAllStaffs(2, "").isEmpty());
    }

    @Test
    public void notificationsAreGroupedUnderTodayYesterdayAndEarlierForTheirRolesOnly() {
        long now = System.currentTimeMillis() / 1000;
        save(1, "today", now - 60, "1,2");
        save(2, "yesterday", now - 86400, "1");
        save(3, "last week", now - 7 * 86400, "1");
        save(4, "for alumni", now - 60, "3");
        // Times are in seconds: 60 s ago goes under Today, 86,400 s ago under Yesterday, and seven
        // days ago under Earlier. Each item's url holds the list of roles it is meant for, and the
        // one listing only 3 is left out of the list read for 0.
        assertEquals("[Today];today;[Yesterday];yesterday;[Earlier];last week;", titles(cache.getAllNotifications(0)));
        // The first entry, the Today header, comes back selected.
        assertTrue(((Attachment) cache.getAllNotifications(0).get(0)).isSelected());
    }

    /**
     * Stores a Notice under id for 0, with the message as its title, the timestamp in seconds, and
     * the comma-separated role list in url.
     */
    private void save(long id, String message, long time, String meantFor) {
        Notice notice = new Notice(id, 0);
        notice.setTitle(message);
        notice.setTimestamp(time);
        notice.setUrl(meantFor);
        cache.saveNotification(notice, 0);
    }
}
