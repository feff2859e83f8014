/*
 * Drives the app end to end through a Host, as a user would: tap a role on the role selection
 * screen, open a tab through the drawer, wait for the stub server's data to show, tap a row or a
 * button, and then check either the screen that follows or the last intent that left the app.
 * Every wait is a bounded poll with host.runUntil, and a predicate of () -> false only lets the
 * app run for the given milliseconds. Share checks unwrap the chooser with shared() and read the
 * inner intent's subject, text or stream. Each test gets a new server and host from AppTest's
 * @Before.
 */
package com.wellavan.campusaffairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.CalendarContract;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.view.CircularImage;

import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * What each screen does with an item, run as a user does it, ending where the app sends it
 */
public class ActionsTest extends AppTest {

    /**
     * The row of the list that shows the text, scrolled into view
     */
    private View row(int list, String text) {
        // The list is looked up on whichever activity is current, so the id must belong to the
        // screen in front at the time of the call.
        RecyclerView items = (RecyclerView) host.current().findViewById(list);
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            // Scrolling to each position and then letting the app run 200 ms is what makes the
            // RecyclerView bind that row; rows past the first screenful would otherwise have no
            // holder to read.
            items.scrollToPosition(i);
            host.runUntil(() -> false, 200);
            RecyclerView.ViewHolder holder = items.findViewHolderForAdapterPosition(i);
            // The holder is null for a position that is not laid out. Host.texts collects the
            // row's shown text, and the first row containing the text wins, so a text that two
            // rows share always returns the earlier one.
            if (holder != null && Host.texts(holder.itemView).contains(text)) {
                return holder.itemView;
            }
        }
        // Reached only when no position matched, an empty list included, so a missing row fails
        // the test with the text named.
        throw new AssertionError("no row shows " + text);
    }

    /** Picks the role from the drawer's role switcher */
    private void chooseRole(String role) {
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Gives the drawer half a second to open before anything inside it is tapped.
        host.runUntil(() -> false, 500);
        host.tap(host.current().findViewById(R.id.ll_role_switcher));
        // The role list shows after the switcher is tapped, and row() finds the entry by its shown
        // name.
        host.tap(row(R.id.roleList, role));
    }

    @Test
    public void tappingANewsItemOpensItsDetails() {
        // tvCurrentStudent is the role button on the role selection screen; openMain taps it and
        // goes on to the main screen.
        host.openMain(R.id.tvCurrentStudent);
        // The news comes from the stub server, so this first wait allows up to 15 seconds.
        host.runUntilShown("Student survey", 15000);
        host.tap(row(R.id.rvNewsBytes, "Student survey"));
        // Details must open as their own activity, whose screen then has to hold the item's full
        // body text.
        assertTrue(host.runUntil(() -> host.current() instanceof NewsBytesDetailsActivity, 5000));
        assertTrue(host.screen().contains("Tell us about your year: the student survey is open until the end of the month."));
    }

    @Test
    public void sharingANewsItemOffersItsTitleAndText() {
        host.openMain(R.id.tvCurrentStudent);
        host.runUntilShown("Student survey", 15000);
        // The share button lives inside the row, so it is looked up within the row view rather
        // than the activity.
        host.tap(row(R.id.rvNewsBytes, "Student survey").findViewById(R.id.btnShare));
        // The app starts a chooser; shared() asserts that it is one and returns the wrapped send
        // intent.
        Intent share = shared(lastLeft());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("Student survey"));
        // The text is the title, a blank line and then the body, and it ends with the app's own
        // link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Student survey\n\nTell us about your year"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.acme-campus.example/app"));
    }

    @Test
    public void aNewsPdfIsDownloadedAndOpenedInThePdfViewer() {
        host.openMain(R.id.tvCurrentStudent);
        host.runUntilShown("Exam timetable published", 15000);
        host.tap(row(R.id.rvNewsBytes, "Exam timetable published"));
        host.runUntil(() -> host.current() instanceof NewsBytesDetailsActivity, 5000);
        // Opening the details starts the PDF download, and the test goes on only once the server
        // has logged the file's path.
        assertTrue(host.runUntil(() -> server.getRequests().contains("/files/exam_timetable.pdf"), 10000));
        // One more second lets the file be written before View is tapped.
        host.runUntil(() -> false, 1000);
        host.tap(host.current().findViewById(R.id.btnPDF));
        Intent view = lastLeft();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets the file through the app's content URI for its downloads folder, with
        // the PDF MIME type, not through a file path.
        assertEquals("content://com.campusaffairs.acmecampus.files/downloads/exam_timetable.pdf", view.getData().toString());
    }

    @Test
    public void aNewsWebLinkOpensInTheWebView() {
        host.openMain(R.id.tvCurrentStudent);
        host.runUntilShown("Student survey", 15000);
        // The web button keeps the user inside the app: it opens WebViewActivity, passing the
        // item's link in the "url" extra.
        host.tap(row(R.id.rvNewsBytes, "Student survey").findViewById(R.id.btnWeb));
        assertTrue(host.runUntil(() -> host.current() instanceof WebViewActivity, 5000));
        assertEquals("https://www.acme-campus.example/survey", host.current().getIntent().getStringExtra("url"));
    }

    @Test
    public void scrollingToTheEndOfTheNewsLoadsOlderItems() {
        host.openMain(R.id.tvCurrentStudent);
        host.runUntilShown("Student survey", 15000);
        RecyclerView list = (RecyclerView) host.current().findViewById(R.id.rvNewsBytes);
        // A smooth scroll toward the end, a second's pause, and then a jump to the last position
        // makes sure the end is reached, so the next page is asked for.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        host.runUntil(() -> false, 1000);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The count must reach exactly 7 once the older page is added; row() then proves that one
        // of that page's items is shown.
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 7, 10000));
        row(R.id.rvNewsBytes, "Library opens around the clock");
    }

    @Test
    public void theEventsSwitchBetweenTodayListAndMonth() {
        host.openMain(R.id.tvCurrentStudent);
        show("Events", "Winter concert");
        // Today keeps only today's events: the lab session stays and the concert is gone.
        host.tap(host.current().findViewById(R.id.rbTodayEvent));
        host.runUntil(() -> false, 500);
        assertTrue(host.screen().contains("Chemistry lab open session"));
        assertTrue(!host.screen().contains("Winter concert"));
        host.tap(host.current().findViewById(R.id.rbMonthEvent));
        // Month view shows a month and year header, formatted here from the current date with
        // "MMMM y" in the default locale, so the check holds in any month.
        assertTrue(host.runUntilShown(new SimpleDateFormat("MMMM y", Locale.getDefault()).format(new Date()), 5000));
        assertTrue(host.screen().contains("Winter concert"));
    }

    @Test
    public void anEventOpensItsDetailsAndIsSavedToTheCalendar() {
        host.openMain(R.id.tvCurrentStudent);
        show("Events", "Winter concert");
        // The tap target is the row's rlEventItem layout, not the row itself.
        host.tap(row(R.id.rvEvents, "Library exam hours").findViewById(R.id.rlEventItem));
        assertTrue(host.runUntil(() -> host.current() instanceof EventDetailsActivity, 5000));
        assertTrue(host.screen().contains("The library is open all day."));
        host.tap(host.current().findViewById(R.id.btnSaveToCalendar));
        Intent insert = lastLeft();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Library exam hours", insert.getCharSequenceExtra(CalendarContract.Events.TITLE).toString());
        assertTrue(insert.getBooleanExtra(CalendarContract.Events.ALL_DAY, false));
        // Save to Calendar leaves the app with an insert into CalendarContract's events; an
        // all-day event runs 86,400,000 ms, one day, from begin to end.
        assertEquals(86400000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void anEventIsShared() {
        host.openMain(R.id.tvCurrentStudent);
        show("Events", "Winter concert");
        host.tap(row(R.id.rvEvents, "Winter concert").findViewById(R.id.rlEventItem));
        host.runUntil(() -> host.current() instanceof EventDetailsActivity, 5000);
        // Share sits in the options menu, so the shadow clicks the item directly; host.step() then
        // runs the posted work so the chooser is recorded.
        shadowOf(host.current()).clickMenuItem(R.id.menu_action_share_custom);
        host.step();
        Intent share = shared(lastLeft());
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("Winter concert"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Great hall, free for students."));
    }

    private void showNotifications() {
        host.openMain(R.id.tvCurrentStudent);
        // The stored time is in seconds since the epoch: now / 1000 minus 3 × 86,400, which is
        // 259,200 seconds, three days back, set for 0 before the tab opens.
        CampusAffairs.getInstance().getPopupPreferences().setLastNotifUpdateTime(0, System.currentTimeMillis() / 1000 - 3 * 86400);
        show("Notifications", "Welcome to the new campus app.");
    }

    /**
     * Opens the drawer, reads the unread count only when the llNotification badge is shown, and
     * closes the drawer again so that later taps reach the main screen; a hidden badge gives the
     * empty string.
     */
    private String badge() {
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        host.runUntil(() -> false, 500);
        View badge = host.current().findViewById(R.id.llNotification);
        String count = badge.isShown() ? ((TextView) host.current().findViewById(R.id.tvNotification)).getText().toString() : "";
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        host.runUntil(() -> false, 500);
        return count;
    }

    @Test
    public void openingANotificationMarksItSeenAndTheBadgeDrops() {
        showNotifications();
        // parseInt fails on the empty string, so this test needs at least one unread notification
        // at this point.
        String before = badge();
        host.tap(row(R.id.rvNotifs, "Welcome to the new campus app.").findViewById(R.id.card_view));
        assertTrue(host.runUntil(() -> host.current() instanceof NotificationDetailsActivity, 5000));
        assertTrue(host.screen().contains("Welcome to the new campus app."));
        host.current().onBackPressed();
        host.runUntil(() -> host.current() instanceof MainActivity, 5000);
        // Back on the main screen the badge must read one less, for example "3" before gives "2"
        // after.
        assertEquals(String.valueOf(Integer.parseInt(before) - 1), badge());
    }

    @Test
    public void theHeaderButtonMarksAllRead() {
        showNotifications();
        host.tap(host.current().findViewById(R.id.btnSessionHeaderButton));
        // The header button marks all as read: the database's unseen count for 0 drops to zero,
        // and with the badge hidden badge() returns the empty string.
        assertEquals(0, CampusAffairs.getInstance().getDatabaseHelper().getUnseenNotificationCount(0));
        assertEquals("", badge());
    }

    @Test
    public void aNotificationIsShared() {
        showNotifications();
        host.tap(row(R.id.rvNotifs, "Welcome to the new campus app.").findViewById(R.id.card_view));
        host.runUntil(() -> host.current() instanceof NotificationDetailsActivity, 5000);
        shadowOf(host.current()).clickMenuItem(R.id.menu_action_share_custom);
        host.step();
        assertTrue(shared(lastLeft()).getStringExtra(Intent.EXTRA_TEXT).contains("Welcome to the new campus app."));
    }

    private SearchView search() {
        Toolbar toolbar = (Toolbar) host.current().findViewById(R.id.toolbar);
        // The search box is the action view of the toolbar's search item on the current activity;
        // setQuery with submit false filters as the user types.
        return (SearchView) toolbar.getMenu().findItem(R.id.menu_action_search).getActionView();
    }

    @Test
    public void theCourseTypeAndTheSearchNarrowTheCourses() {
        host.openMain(R.id.tvCurrentStudent);
        show("Courses", "Physics I");
        // the tab's own refresh answers "nothing new", which puts the filter back to All
        host.runUntil(() -> requests("GetCourses") == 2, 10000);
        host.runUntil(() -> false, 1000);
        ((Spinner) host.current().findViewById(R.id.spinnerCourseType)).setSelection(2);
        host.runUntil(() -> false, 500);
        // After position 2 is chosen, the Science header must be followed by its two courses in
        // this order; the screen text is the assertion's message, so a failure prints what was
        // shown.
        assertTrue(host.screen(), host.screen().contains("Science\nApplied Chemistry\nPhysics I\n"));
        // The search narrows within the chosen type, and "phys" keeps the physics course, so the
        // match ignores case.
        search().setQuery("phys", false);
        host.runUntil(() -> false, 500);
        assertTrue(host.screen().contains("Science\nPhysics I\n"));
        assertTrue(!host.screen().contains("Applied Chemistry"));
    }

    @Test
    public void aCourseOpensItsDetailsFetchedById() {
        host.openMain(R.id.tvCurrentStudent);
        show("Courses", "Physics I");
        host.tap(row(R.id.rvwCourses, "Applied Chemistry"));
        assertTrue(host.runUntil(() -> host.current() instanceof CourseDetailsActivity, 5000));
        assertTrue(host.runUntilShown("Lab work and theory of chemical processes; two lab sessions a week.", 10000));
        // The details are fetched by the course's own id: the server's log must hold a GetCourses
        // request whose query ends in id=11.
        assertTrue(server.getRequests().toString().contains("GetCourses/?role=1&appkey=5f3a9c21-7d4e-4b86-a1c0-e29b64d8f713&version=1.3.12&ts=0&csts=-1&id=11"));
    }

    @Test
    public void aCourseIsShared() {
        host.openMain(R.id.tvCurrentStudent);
        show("Courses", "Physics I");
        host.tap(row(R.id.rvwCourses, "Physics I"));
        // Waiting for the description, which loads after the details open, makes sure the shared
        // text holds it.
        host.runUntilShown("Mechanics, waves and heat", 10000);
        shadowOf(host.current()).clickMenuItem(R.id.menu_action_share_custom);
        host.step();
        Intent share = shared(lastLeft());
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("Physics I"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Physics I\n\nMechanics, waves and heat"));
    }

    @Test
    public void theStaffSearchNarrowsTheList() {
        host.openMain(R.id.tvCurrentStudent);
        show("Staff", "Tom Carver");
        // "marsh" keeps only the one matching staff member, again ignoring case.
        search().setQuery("marsh", false);
        host.runUntil(() -> false, 1000);
        assertTrue(host.screen().contains("Prof. Lena Marsh"));
        assertTrue(!host.screen().contains("Tom Carver"));

        // leaving the app while a search that finds no one is pending
        search().setQuery("nobody", false);
        // The test passes only if, with the filter for "nobody" still pending, the app runs on for
        // a second after finish() and ends with no current activity.
        host.current().finish();
        host.runUntil(() -> false, 1000);
        assertTrue(host.current() == null);
    }

    @Test
    public void aStaffMemberOpensTheirProfileWithPhotoAndMailLink() {
        host.openMain(R.id.tvCurrentStudent);
        show("Staff", "Tom Carver");
        // The staff row's tap target is its llMainStaff layout.
        host.tap(row(R.id.rvStaffs, "Dr. Ada Brook").findViewById(R.id.llMainStaff));
        assertTrue(host.runUntil(() -> host.current() instanceof StaffProfileActivity, 5000));
        assertTrue(host.runUntilShown("Ada teaches applied chemistry and runs the science labs.", 10000));
        CircularImage photo = (CircularImage) host.current().findViewById(R.id.ivStaffPic);
        // The photo is fetched on its own, and the wait ends once the CircularImage holds a
        // decoded BitmapDrawable.
        assertTrue(host.runUntil(() -> photo.getDrawable() instanceof BitmapDrawable, 10000));
        host.tap(host.current().findViewById(R.id.tvStaffEmail));
        // Tapping the email address leaves the app with a mailto: URI built from it.
        assertEquals("mailto:ada.brook@acme-campus.example", lastLeft().getData().toString());
    }

    @Test
    public void aStaffMemberIsShared() {
        host.openMain(R.id.tvCurrentStudent);
        show("Staff", "Tom Carver");
        host.tap(row(R.id.rvStaffs, "Tom Carver").findViewById(R.id.llMainStaff));
        host.runUntilShown("Tom leads the trades workshop.", 10000);
        shadowOf(host.current()).clickMenuItem(R.id.menu_action_share_custom);
        host.step();
        // The shared text starts with name, job title and email, one per line.
        assertTrue(shared(lastLeft()).getStringExtra(Intent.EXTRA_TEXT).startsWith("Tom Carver\nMaster Carpenter\ntom.carver@acme-campus.example"));
    }

    @Test
    public void aReportIsSentToTheServerAndConfirmed() {
        host.openMain(R.id.tvCurrentStudent);
        show("Report It", "Tell us about anything on campus");
        ((EditText) host.current().findViewById(R.id.etMessage)).setText("The light in room B12 is broken.\nPlease fix it.");
        shadowOf(host.current()).clickMenuItem(R.id.menu_action_send);
        // The success text is read from the app's resources, so the check holds in any language.
        assertTrue(host.runUntilShown(host.app.getString(R.string.reportit_success_response), 10000));
        // The server gets the report as "1: " plus the text, with the line break sent as \r\n.
        assertEquals("1: The light in room B12 is broken.\r\nPlease fix it.", server.getReports().get(0));
    }

    @Test
    public void anEmptyReportIsNotSent() {
        host.openMain(R.id.tvCurrentStudent);
        show("Report It", "Tell us about anything on campus");
        shadowOf(host.current()).clickMenuItem(R.id.menu_action_send);
        host.runUntil(() -> false, 2000);
        // With the box left empty, Send is tapped and the app is given two seconds, and no request
        // address may contain ReportIt.
        assertTrue(!server.getRequests().toString().contains("ReportIt"));
    }

    @Test
    public void theReportBoxFollowsTheCurrentRolesStateWhenMadeAgain() {
        server.set("reportit.1", "0");
        server.set("screens.3", "0,2,4,5,7");
        // The stub server's settings are changed before the app starts: reportit.1 is 0,
        // reportit.3 is 1, and screens.3 lists the tabs for that role.
        server.set("reportit.3", "1");
        host.openMain(R.id.tvCurrentStudent);
        show("Report It", "Tell us about anything on campus");
        // With reportit.1 at 0, the message box turns disabled once the settings arrive.
        assertTrue(host.runUntil(() -> !host.current().findViewById(R.id.etMessage).isEnabled(), 5000));
        // turned, the screen is made again, still disabled
        host.current().recreate();
        // A second after recreate() lets the new activity settle, and its box must take the stored
        // state again rather than start enabled.
        host.runUntil(() -> false, 1000);
        assertTrue(!host.current().findViewById(R.id.etMessage).isEnabled());

        // Send follows the role now shown, not the first role
        chooseRole("Alumni");
        // After the switch, the stored box state for 2 must become 1, which matches reportit.3 set
        // above, before the tab is opened again.
        assertTrue(host.runUntil(() -> CampusAffairs.getInstance().getPopupPreferences().getReportItBoxState(2) == 1, 5000));
        show("Report It", host.app.getString(R.string.reportit_helptext_default));
        Toolbar toolbar = (Toolbar) host.current().findViewById(R.id.toolbar);
        // This time the tab shows the default help text, and the toolbar's Send item must be
        // enabled.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_action_send).isEnabled());
    }

    @Test
    public void theBrochureIsDownloadedAndOpened() {
        host.openMain(R.id.tvFutureStudent);
        show("Brochure", "Future_Students_Guide.pdf");
        // The brochure lands in the app's external downloads directory under the server's file
        // name with a 2_ prefix, and the wait ends once that file exists.
        File pdf = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "2_Future_Students_Guide.pdf");
        assertTrue(host.runUntil(pdf::exists, 10000));
        host.tap(host.current().findViewById(R.id.tvViewBrochure));
        // View hands the local copy to another app through the content URI, not a file path.
        assertEquals("content://com.campusaffairs.acmecampus.files/downloads/2_Future_Students_Guide.pdf", lastLeft().getData().toString());
    }

    @Test
    public void theBrochureIsSharedWithItsFileOnceDownloaded() {
        host.openMain(R.id.tvFutureStudent);
        show("Brochure", "Future_Students_Guide.pdf");
        File pdf = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "2_Future_Students_Guide.pdf");
        host.runUntil(pdf::exists, 10000);
        // without a copy on the device, View opens the brochure in the web view, which fetches it
        pdf.delete();
        host.tap(host.current().findViewById(R.id.tvViewBrochure));
        assertTrue(host.runUntil(() -> host.current() instanceof WebViewActivity, 5000));
        assertTrue(host.runUntil(pdf::exists, 10000));
        host.runUntil(() -> false, 500);
        shadowOf(host.current()).clickMenuItem(R.id.menu_action_share_custom);
        host.step();
        Intent share = shared(lastLeft());
        // Once the file exists, Share attaches it as EXTRA_STREAM through the same content URI,
        // and the subject names the brochure.
        assertEquals("content://com.campusaffairs.acmecampus.files/downloads/2_Future_Students_Guide.pdf",
                String.valueOf(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("Brochure"));
    }

    @Test
    public void contactLinksOpenTheBrowserTheMailAppAndTheDialer() {
        host.openMain(R.id.tvFutureStudent);
        show("Contact Us", "Admissions: +1 555 0120");
        TextView contacts = (TextView) host.current().findViewById(R.id.tvContactUs);
        // Each link in the contact text opens with ACTION_VIEW. The first place "campus.example"
        // occurs is inside the mail address, so a tap there opens mailto:, while
        // "campus.example/visit" lands on the web link.
        assertEquals("tel:+1 555 0120", tap(contacts, "555"));
        assertEquals("mailto:admissions@acme-campus.example", tap(contacts, "admissions@"));
        assertEquals("mailto:admissions@acme-campus.example", tap(contacts, "campus.example"));
        assertEquals("http://www.acme-campus.example/visit", tap(contacts, "campus.example/visit"));
    }

    /** What a tap just inside the first place of part opens: the first link there */
    private String tap(TextView view, String part) {
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(part) + 1;
        text.getSpans(at, at, URLSpan.class)[0].onClick(view);
        host.step();
        assertEquals(Intent.ACTION_VIEW, lastLeft().getAction());
        return lastLeft().getDataString();
    }

    @Test
    public void choosingTheOtherRoleInTheDrawerRebuildsTheTabsAndTheDrawer() {
        host.openMain(R.id.tvCurrentStudent);
        chooseRole("Alumni");
        host.runUntil(() -> false, 2000);
        PagerAdapter tabs = ((ViewPager) host.current().findViewById(R.id.pager_container)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getCount(); i++) {
            titles.append(tabs.getPageTitle(i)).append(';');
        }
        // Choosing the other role rebuilds the pager. Its titles, each followed by ";", must be
        // exactly this tab list in this order, the drawer must hold five entries, and the header
        // must show the new role's name.
        assertEquals("News;Notifications;Staff;Contact Us;", titles.toString());
        RecyclerView drawer = (RecyclerView) host.current().findViewById(R.id.drawerList);
        assertEquals(5, drawer.getAdapter().getItemCount());
        assertEquals("Alumni", ((TextView) host.current().findViewById(R.id.tv_current_role)).getText().toString());
    }
}
