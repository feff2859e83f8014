/*
 * Runs on the IntentService worker thread, one intent at a time. It looks the url up in the cached
 * url table to choose the id the events are filed under, fetches the file into the cache directory
 * through FileDownloader.fetch, imports it and reports the outcome by local broadcast.
 */
package com.wellavan.campusaffairs.util;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.model.EventUrl;
import com.wellavan.campusaffairs.response.CalendarImporter;

import java.io.File;

/**
 * Downloads an iCalendar file (extras filename, urlpath, roleid) and imports its events under the
 * id of its url, then broadcasts "events.downloaded" with "result" 1, or 0 when it failed.
 */
public class EventsDownloaderService extends IntentService {

    public EventsDownloaderService() {
        super("EventsDownloaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("urlpath");
        File file = new File(getCacheDir(), intent.getStringExtra("filename"));
        // Feeds that are not in the url table (RSS event details) are stored under the role id
        EventUrl eventUrl = CampusAffairs.getInstance().getDatabaseHelper().getEventUrl(url);
        String urlId = eventUrl != null ? eventUrl.getId() : intent.getStringExtra("roleid");

        // The import runs only after a successful fetch; either failing gives 0.
        int result = FileDownloader.fetch(url, file)
                && new CalendarImporter(file.getPath(), getPackageName()).importCalendar(urlId) ? 1 : 0;

        // RSSEventDownloaderService sends the same action, so a receiver cannot tell which service
        // finished.
        Intent done = new Intent("events.downloaded");
        done.putExtra("result", result);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(done);
    }
}
