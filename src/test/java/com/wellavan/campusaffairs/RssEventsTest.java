/*
 * Feeds RSSEventDownloaderService a url on the StubServer, waits until the feed's items are in the
 * cache, and only then adds the events fragment over the main screen, so the list reads a full
 * cache. The first test lists the events and opens one with no network; the second rebuilds the
 * cache as version 3 left it and checks that the upgrade creates the feed's table and that a
 * second feed replaces the first.
 */
package com.wellavan.campusaffairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Event;
import com.wellavan.campusaffairs.fragments.RssEventsFragment;
import com.wellavan.campusaffairs.util.RSSEventDownloaderService;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The events screen of the flavour that reads an RSS feed. Its feed and calendar hosts are fixed
 * and not this machine's, so the test starts the feed's download with the stand-in's feed, then
 * shows the screen in the main screen as that flavour's pager does.
 */
public class RssEventsTest extends AppTest {

    @Test
    public void theFeedsEventsAreListedAndOpen() {
        host.openMain(R.id.tvCurrentStudent);
        fetch("events.rss");
        // Two rows under "0" means the whole feed is saved; only then is the fragment added.
        assertTrue(host.runUntil(() -> CampusAffairs.getInstance().getDatabaseHelper().getRssEvents("0").size() == 2, 5000));
        ((FragmentActivity) host.current()).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, RssEventsFragment.newInstance()).commitNow();
        // commitNow attaches the fragment at once over android.R.id.content; each event shows as
        // month, day and title lines.
        assertTrue(host.runUntilShown("Mar\n13\nOpen day\nApr\n02\nSpring book sale\n", 5000));

        // offline, the event's calendar cannot be had
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the details screen shows the generic error in place of a
        // calendar.
        host.tap(host.find("Spring book sale"));
        assertTrue(host.runUntil(() -> host.current() instanceof RSSEventDetailsActivity, 5000));
        assertTrue(host.runUntilShown(host.app.getString(R.string.generic_error), 5000));
        // The title bar and the event's title stay above the error.
        assertTrue(host.screen().startsWith("Events\nSpring book sale\n"));
    }

    @Test
    public void anUpdatedCacheKeepsTheFeedAndItsUndatedItems() {
        // the cache as version 3 left it, before the feed had a table
        CacheController cache = CampusAffairs.getInstance().getDatabaseHelper();
        // Dropping the table and setting version 3 makes the next open run the SQLite upgrade from
        // version 3.
        cache.openDatabase().execSQL("DROP TABLE rssevents");
        cache.getWritableDatabase().setVersion(3);
        // Closed so the app opens the database anew and sees the old version.
        cache.closeDatabase();
        host.openMain(R.id.tvCurrentStudent);
        fetch("events.rss");
        assertTrue(host.runUntil(() -> titles().equals("[Open day, Spring book sale]"), 5000));

        // items with no date after a span are saved too, and the events no longer in the feed go
        fetch("undated.rss");
        // Not asserted here: the assertEquals below reports the titles actually saved if the wait
        // times out.
        host.runUntil(() -> titles().equals("[Film night, Choir auditions]"), 5000);
        assertEquals("[Film night, Choir auditions]", titles());
    }

    private void fetch(String feed) {
        // The url extra points the download at the StubServer's files instead of the flavour's own
        // feed host.
        host.app.startService(new Intent(host.app, RSSEventDownloaderService.class).putExtra("url", server.getBase() + "/files/" + feed));
    }

    private String titles() {
        List<String> titles = new ArrayList<>();
        for (BaseItem event : CampusAffairs.getInstance().getDatabaseHelper().getRssEvents("0")) {
            titles.add(((Event) event).getTitle());
        }
        return titles.toString();
    }
}
