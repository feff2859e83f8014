/*
 * Walks the entries of the settings screen reached through the main screen's drawer: About and its
 * contact links, the four share choices, and the push settings with their tone. Links and shares
 * leave the app, so the tests read Host.leftApp's last intent instead of a new screen. The push
 * tests change a setting, go back, then come back or push a message, and check that the choice was
 * stored and that the notification channel follows it.
 */
package com.wellavan.campusaffairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The settings screen and where each of its entries leads
 */
public class SettingsTest extends AppTest {

    @Test
    public void aboutShowsTheAppTheSchoolAndTheirLinks() {
        host.openMain(R.id.tvCurrentStudent);
        show("Settings", "About");
        host.tap(host.find("About"));
        assertTrue(host.current() instanceof AboutActivity);
        // The About screen's text lines in layout order; only the start is checked.
        assertTrue(host.screen().startsWith("About\nAcme Campus app\nVersion 1.3.12\nAcme Campus College\n"));
        host.tap(host.find("+1-555-0100"));
        // Each tap ends in an intent for another app, which Host records instead of starting.
        assertEquals("tel:+1-555-0100", lastLeft().getDataString());
        host.tap(host.find("info@example.com"));
        assertEquals("mailto:info@example.com", lastLeft().getDataString());
        host.tap(host.find(host.app.getString(R.string.about_fb_like)));
        assertEquals("https://www.facebook.com/100000000000001", lastLeft().getDataString());
        host.tap(host.find("Send feedback"));
        assertEquals("https://feedback.example.com/", lastLeft().getDataString());
    }

    @Test
    public void shareThisAppOffersFourWaysWithTheAppLink() {
        host.openMain(R.id.tvCurrentStudent);
        show("Settings", "Share this app");
        String link = "https://www.example.com/apps/details?id=com.campusaffairs.acmecampus";
        host.tap(host.find("Share this app"));
        host.tap(host.find("Email"));
        Intent mail = shared(lastLeft());
        // The email choice carries a mailto with an empty subject and the encoded message as its
        // body.
        assertEquals("mailto:?subject=&body=" + Uri.encode("Get the Acme Campus app: " + link), mail.getDataString());
        host.tap(host.find("Share this app"));
        host.tap(host.find("SMS"));
        assertEquals("Get the Acme Campus app: " + link, lastLeft().getStringExtra("sms_body"));
        host.tap(host.find("Share this app"));
        host.tap(host.find("Twitter"));
        // Only the start is checked; the whole data string is the failure message.
        assertTrue(lastLeft().getDataString(), lastLeft().getDataString().startsWith("https://twitter.com/intent/tweet?source=webclient&text=Get"));
        host.tap(host.find("Share this app"));
        host.tap(host.find("Facebook"));
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link), lastLeft().getDataString());
        host.tap(host.find("Privacy policy"));
        assertEquals("https://www.example.com/privacy", lastLeft().getDataString());
    }

    /**
     * Shared start of the push tests: role, drawer, settings, then the push entry.
     */
    private void openPushSettings() {
        host.openMain(R.id.tvCurrentStudent);
        show("Settings", "Push notifications");
        host.tap(host.find("Push notifications"));
        assertTrue(host.current() instanceof NotificationSettingsActivity);
    }

    @Test
    public void pushSettingsAndTheToneAreKeptAndFollowed() {
        openPushSettings();
        // Turns the popup off; after reopening, it is expected unchecked while vibrate stays
        // checked.
        host.tap(host.find("Show a popup for new alerts"));
        host.tap(host.current().findViewById(R.id.tvSelectedTone));
        // The picker is another app's screen, so its intent is only recorded and the result is
        // handed back below by hand.
        Intent picker = lastLeft();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // the device has this tone
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, tone), new ShadowMediaPlayer.MediaInfo(800, 0));
        // The result goes straight to the settings activity, as the picker would return it.
        shadowOf(host.current()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        host.step();
        String title = RingtoneManager.getRingtone(host.app, tone).getTitle(host.app);
        assertEquals(title, ((TextView) host.current().findViewById(R.id.tvSelectedTone)).getText().toString());

        // Back finishes settings; the step lets closeFinished bring the previous screen back
        // before the entry is tapped again.
        host.current().onBackPressed();
        host.step();
        host.tap(host.find("Push notifications"));
        // Reopened from scratch, so the boxes show what was stored, not what was left on screen.
        assertFalse(((CheckBox) host.current().findViewById(R.id.cbDisplayAlertPopup)).isChecked());
        assertTrue(((CheckBox) host.current().findViewById(R.id.cbVibrate)).isChecked());
        assertEquals(title, ((TextView) host.current().findViewById(R.id.tvSelectedTone)).getText().toString());

        host.current().onBackPressed();
        host.step();
        // The tone picked above is the sound of the channel the push posts on.
        assertEquals(tone, notifications().getNotificationChannel(push("The library closes at 6 today.").getChannelId()).getSound());
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void withAlertsOffAPushOnlyMarksTheMenu() {
        openPushSettings();
        host.tap(host.find("Show alerts"));
        // Turning alerts off hides the other push settings.
        assertFalse(host.current().findViewById(R.id.llOtherSettings).isShown());
        host.current().onBackPressed();
        host.step();
        // With alerts off no alert is posted, and the app stays on the main screen.
        assertNull(push("The library closes at 6 today."));
        assertTrue(host.current() instanceof MainActivity);
        Toolbar toolbar = (Toolbar) host.current().findViewById(R.id.toolbar);
        assertEquals(R.drawable.ic_menu_with_red_dot_24dp, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
    }
}
