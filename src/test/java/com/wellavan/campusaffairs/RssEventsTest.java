package com.wellavan.campusaffairs;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.fragments.RssEventsFragment;
import com.wellavan.campusaffairs.util.RSSEventDownloaderService;

import org.junit.Test;

/**
 * The events screen of the flavour that reads an RSS feed. Its feed and calendar hosts are fixed
 * and not this machine's, so the test starts the feed's download with the stand-in's feed, then
 * shows the screen in the main screen as that flavour's pager does.
 */
public class RssEventsTest extends AppTest {

    @Test
    public void theFeedsEventsAreListedAndOpen() {
        host.openMain(R.id.tvCurrentStudent);
        host.app.startService(new Intent(host.app, RSSEventDownloaderService.class).putExtra("url", server.getBase() + "/files/events.rss"));
        assertTrue(host.runUntil(() -> CampusAffairs.getInstance().getDatabaseHelper().getRssEvents("0").size() == 2, 5000));
        ((FragmentActivity) host.current()).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, RssEventsFragment.onRefresh()).commitNow();
        assertTrue(host.runUntilShown("Mar\n13\nOpen day\nApr\n02\nSpring book sale\n", 5000));

        // offline, the event's calendar cannot be had
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.tap(host.find("Spring book sale"));
        assertTrue(host.runUntil(() -> host.current() instanceof RSSEventDetailsActivity, 5000));
        assertTrue(host.runUntilShown(host.app.getString(R.string.generic_error), 5000));
        assertTrue(host.screen().startsWith("Events\nSpring book sale\n"));
    }
}
