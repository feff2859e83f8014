/*
 * One test per main-screen tab or drawer screen: each opens the main screen for a role and waits
 * for a text that proves the screen's data arrived, then checks order, grouping, links, photos or
 * requests. Times, photos and counts are compared with what the app kept or asked the StubServer
 * for, so the tests rely on that server's data files.
 */
package com.wellavan.campusaffairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.view.CircularImage;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

/**
 * Each of the main screen's tabs, filled from the server stand-in for the chosen role
 */
public class TabsTest extends AppTest {

    @Test
    public void newsShowsTheRolesNewsNewestFirst() {
        host.openMain(R.id.tvCurrentStudent);
        assertTrue(host.runUntilShown("Student survey", 15000));
        String screen = host.screen();
        // Newest first, so the later item's text comes earlier on the screen.
        assertTrue(screen.indexOf("Student survey") < screen.indexOf("Sports hall closed on Friday"));
    }

    @Test
    public void eventsShowTheRolesCalendar() {
        // the school is an hour or two east of the device: its times are shown as the school gives them
        server.setZone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) == 3600000 ? "Etc/GMT-2" : "Etc/GMT-1");
        host.openMain(R.id.tvCurrentStudent);
        show("Events", "Chemistry lab open session");
        // 02:00 PM is the event's time in the school's zone, not the device's.
        assertTrue(host.screen(), host.screen().contains("02:00 PM\nChemistry lab open session\n"));
        assertTrue(host.screen().contains("Winter concert"));
        // The calendar is fetched as an .ics file.
        assertTrue(server.getRequests().contains("/files/events-1.ics"));
    }

    @Test
    public void notificationsAreGroupedByTimeAndCountedInTheDrawer() {
        host.openMain(R.id.tvCurrentStudent);
        // as if the app had been installed two days ago
        CampusAffairs.getInstance().getPopupPreferences().setLastNotifUpdateTime(0, System.currentTimeMillis() / 1000 - 3 * 86400);
        show("Notifications", "Lectures in room B12 move to room C3 today.");
        String screen = host.screen();
        assertTrue(screen, screen.indexOf("Today") < screen.indexOf("Lectures in room B12"));
        assertTrue(screen, screen.indexOf("Lectures in room B12") < screen.indexOf("Earlier"));
        // Groups come as Today then Earlier, each above its messages.
        assertTrue(screen, screen.indexOf("Earlier") < screen.indexOf("Welcome to the new campus app."));
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        host.runUntil(() -> false, 500);
        TextView badge = (TextView) host.current().findViewById(R.id.tvNotification);
        // The badge must match the unseen count the cache holds for 0.
        assertEquals(String.valueOf(CampusAffairs.getInstance().getDatabaseHelper().getUnseenNotificationCount(0)), badge.getText().toString());
        assertTrue(badge.isShown());
    }

    @Test
    public void coursesShowTheSeasonTypesAndCourses() {
        host.openMain(R.id.tvCurrentStudent);
        show("Courses", "Applied Chemistry");
        String screen = host.screen();
        // The season and the type filter come first, then the courses in alphabetical order.
        assertTrue(screen.contains("Fall 2026\nAll\n"));
        assertTrue(screen.contains("Applied Chemistry\nCarpentry Basics\nModern Literature\nPhysics I\n"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void staffShowWithTheirPhotos() {
        host.openMain(R.id.tvCurrentStudent);
        show("Staff", "Dr. Ada Brook");
        CircularImage photo = (CircularImage) host.current().findViewById(R.id.ivStaffPic);
        // Up to 10 s for the photo to arrive and be set as a bitmap.
        assertTrue(host.runUntil(() -> photo.getDrawable() instanceof BitmapDrawable, 10000));
        assertTrue(server.getRequests().contains("/files/staff_31.png"));
        // a photo of a phone's size is kept in memory for the next time it is shown
        assertTrue(CampusAffairs.getInstance().getImageLoader().isCached(server.getBase() + "/files/staff_31.png", photo.getWidth(), photo.getHeight(), photo.getScaleType()));
    }

    @Test
    public void reportItShowsTheHelpTextAndContents() {
        host.openMain(R.id.tvCurrentStudent);
        show("Report It", "Tell us about anything on campus that needs fixing or attention. Reports are anonymous.");
        assertTrue(host.screen().contains("Broken lights, blocked paths, damaged furniture, safety worries."));
        // The message box is enabled, so a report can be typed.
        assertTrue(host.current().findViewById(R.id.etMessage).isEnabled());
    }

    @Test
    public void brochureShowsItsIntroAndPdf() {
        host.openMain(R.id.tvFutureStudent);
        show("Brochure", "Future_Students_Guide.pdf");
        // The brochure belongs to the future-student role, which is picked above.
        assertTrue(host.screen().contains("Everything a future student needs to know"));
    }

    @Test
    public void contactUsShowsTheContactsWithLiveLinks() {
        host.openMain(R.id.tvFutureStudent);
        show("Contact Us", "Admissions: +1 555 0120");
        CharSequence text = ((TextView) host.current().findViewById(R.id.tvContactUs)).getText();
        StringBuilder links = new StringBuilder();
        // Every URLSpan in the contact text, each URL followed by a space, so the failure message
        // shows them all.
        for (URLSpan link : ((Spanned) text).getSpans(0, text.length(), URLSpan.class)) {
            links.append(link.getURL()).append(' ');
        }
        assertTrue(links.toString(), links.toString().contains("mailto:admissions@acme-campus.example"));
        assertTrue(links.toString(), links.toString().contains("https://www.acme-campus.example/visit"));
        // Only the scheme is checked for the phone link.
        assertTrue(links.toString(), links.toString().contains("tel:"));
    }

    @Test
    public void pullingTheListDownRepeatsTheTabsRequest() {
        host.openMain(R.id.tvCurrentStudent);
        show("Staff", "Dr. Ada Brook");
        // A second of real time lets the first load finish, so the count below already holds it.
        host.runUntil(() -> false, 1000);
        // The count before the pull; the refresh must raise it.
        long asked = requests("GetStaffs");
        // The drag is made on the staff list; pullDown finds the refreshing layout above it.
        host.pullDown(host.current().findViewById(R.id.rvStaffs));
        assertTrue(host.runUntil(() -> requests("GetStaffs") > asked, 10000));
    }
}
