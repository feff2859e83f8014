/*
 * Base class of the app-level tests. Before each test it starts a StubServer on a free port and a
 * new Host with no output, and after each test it stops the server. Subclasses drive the app
 * through host, read what the server saw through server, and use the helpers here for request
 * counts, waiting on a tab, the intents that left the app, and posted notifications.
 */
package com.wellavan.campusaffairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.StubServer;

/**
 * A test of the app as a user runs it: the school's server stand-in on a free port, and the host
 * part that runs the app against it
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;
    protected Host host;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer(0);
        host = new Host(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** How many requests the server has had whose address holds part */
    protected long requests(String part) {
        // Counts every logged address containing part, so "GetCourses" counts list and detail
        // fetches alike.
        return server.getRequests().stream().filter(request -> request.contains(part)).count();
    }

    /**
     * Opens the main screen's tab through the drawer and waits until it shows the text
     */
    protected void show(String screen, String text) {
        host.openScreen(screen);
        // On a timeout the assertion message names the tab and the awaited text.
        assertTrue(screen + " shows " + text, host.runUntilShown(text, 15000));
    }

    /** The last intent that left the app for another */
    protected Intent lastLeft() {
        // leftApp is kept in sending order, so the last entry is the newest; an empty list makes
        // get throw.
        return host.leftApp.get(host.leftApp.size() - 1);
    }

    /** The intent inside a chooser */
    protected static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Fails unless the intent is a chooser, then returns the intent it wraps.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Hands the app a push message as the school's server sends it; the alert that the app then
     * shows, or null
     */
    protected Notification push(String message) {
        Bundle data = new Bundle();
        data.putString("Message", message);
        // The time goes in as seconds since the epoch, in string form.
        data.putString("Time", String.valueOf(System.currentTimeMillis() / 1000));
        host.push(data);
        return alert();
    }

    protected Notification alert() {
        // Looks up the posted notification whose id is 0; when none has that id the result is
        // null.
        return shadowOf(notifications()).getNotification(0);
    }

    protected NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
