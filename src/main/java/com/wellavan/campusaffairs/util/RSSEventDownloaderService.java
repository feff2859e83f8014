/*
 * Fetches the feed into one cache file, events.rss, reused on every run. It then parses the file
 * with RssFeedParser under the id "0" and announces the result with the same local broadcast the
 * calendar downloader uses.
 */
package com.wellavan.campusaffairs.util;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.wellavan.campusaffairs.response.RssFeedParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads the events RSS feed (extra url) into the cache under "0", then broadcasts
 * "events.downloaded" with "result" 1, or 0 when the feed could not be read.
 */
public class RSSEventDownloaderService extends IntentService {

    public RSSEventDownloaderService() {
        super("RSSEventDownloaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int result = 0;
        File file = new File(getCacheDir(), "events.rss");
        try {
            // A null or bad url makes fetch return false, so the result stays 0.
            if (FileDownloader.fetch(intent.getStringExtra("url"), file)) {
                InputStream in = new FileInputStream(file);
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                new RssFeedParser().parseFeed(parser, "0");
                in.close();
                result = 1;
            }
        } catch (Exception e) {
            // A parse failure also gives 0, even though the file downloaded.
            result = 0;
        }

        Intent done = new Intent("events.downloaded");
        done.putExtra("result", result);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(done);
    }
}
