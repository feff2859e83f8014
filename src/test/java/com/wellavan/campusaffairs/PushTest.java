/*
 * Follows a GCM push through the app: the popup activity it brings up with the message, the
 * notification it posts and its channel, where the popup's two buttons lead, how a second message
 * joins the first, and that the popup still comes after the role's screens are dropped. Each test
 * picks the current-student role first, then hands the message to the manifest's receiving
 * service.
 */
package com.wellavan.campusaffairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.campusaffairs.acmecampus.R;

import org.junit.Test;

/**
 * Push messages as GCM hands them to the app, and where the alert and its popup lead
 */
public class PushTest extends AppTest {

    @Test
    public void aPushMessageShowsItsAlertAndPopupWhichOpensIt() {
        host.openMain(R.id.tvCurrentStudent);
        push("The library closes at 6 today.");
        assertTrue(host.current() instanceof AlertPopupActivity);
        // The popup shows the app's name, the message, then its two buttons, in layout order.
        assertEquals("Acme Campus\nThe library closes at 6 today.\nClose\nOpen\n", host.screen());
        assertEquals("The library closes at 6 today.", alert().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // On Android versions with notification channels, vibration is a setting of the channel
        // rather than of the notification.
        assertTrue(notifications().getNotificationChannel(alert().getChannelId()).shouldVibrate());

        host.tap(host.find("Open"));
        assertTrue(host.current() instanceof NotificationDetailsActivity);
        assertTrue(host.screen().contains("The library closes at 6 today."));
        // Opening the message leaves no alert behind.
        assertNull(alert());
    }

    @Test
    public void closingThePopupCancelsTheAlertAndLeavesTheMenuDot() {
        host.openMain(R.id.tvCurrentStudent);
        push("The library closes at 6 today.");
        host.tap(host.find("Close"));
        assertTrue(host.current() instanceof MainActivity);
        assertNull(alert());
        Toolbar toolbar = (Toolbar) host.current().findViewById(R.id.toolbar);
        // The red-dot menu icon marks a message that was not opened.
        assertEquals(R.drawable.ic_menu_with_red_dot_24dp, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
    }

    @Test
    public void aSecondMessageJoinsTheFirstAndOpensTheList() {
        host.openMain(R.id.tvCurrentStudent);
        // as if the app had been installed two days ago
        CampusAffairs.getInstance().getPopupPreferences().setLastNotifUpdateTime(0, System.currentTimeMillis() / 1000 - 3 * 86400);
        push("The library closes at 6 today.");
        push("Lectures in room B12 move to room C3 today.");
        // Both messages stack in one popup, in the order they came.
        assertEquals("Acme Campus\nThe library closes at 6 today.\nLectures in room B12 move to room C3 today.\nClose\nOpen\n", host.screen());
        host.tap(host.find("Open"));
        assertTrue(host.current() instanceof MainActivity);
        // With two messages, Open leads to the list on the main screen instead of a details
        // screen.
        assertTrue(host.runUntilShown("Lectures in room B12 move to room C3 today.", 15000));
    }

    @Test
    public void aPushStillShowsItsPopupAfterTheServerDropsTheRolesScreens() {
        host.openMain(R.id.tvCurrentStudent);
        server.set("screens.1", "");
        // opening the drawer fetches the settings again
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Two seconds of real time for the settings request to finish before the push.
        host.runUntil(() -> false, 2000);
        push("The library closes at 6 today.");
        assertTrue(host.current() instanceof AlertPopupActivity);
    }
}
