/*
 * Covers the first run: the launcher path to role selection with the roles the server offers,
 * choosing a role, which registers the device and fills the main screen's tabs, and a wrong app
 * key, which stops on the splash screen with an auth failure message that must survive the
 * activity being rebuilt.
 */
package com.wellavan.campusaffairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.util.AppConfig;
import com.wellavan.campusaffairs.util.DeviceInfo;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheRolesTheServerHolds() {
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof RoleSelectionActivity, 20000));
        // Lets the role list be drawn before the screen is read.
        host.runUntil(() -> false, 300);
        assertEquals("Current student\nFuture student\nAlumni\n", host.screen());
    }

    @Test
    public void choosingARoleRegistersTheDeviceAndOpensItsScreens() {
        host.launch();
        host.runUntil(() -> host.current() instanceof RoleSelectionActivity, 20000);
        host.tap(host.current().findViewById(R.id.tvFutureStudent));
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity, 20000));

        // The token the app keeps in its default preferences must equal what the server stored for
        // this device id.
        assertEquals(server.getDevices().get(DeviceInfo.getDeviceId(host.app)),
                host.app.getSharedPreferences(host.app.getPackageName() + "_preferences", 0).getString("gcmToken", null));
        PagerAdapter tabs = ((ViewPager) host.current().findViewById(R.id.pager_container)).getAdapter();
        // The pager's adapter fills after the role's screens arrive, so its count is waited on.
        host.runUntil(() -> tabs.getCount() > 0, 5000);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getCount(); i++) {
            titles.append(tabs.getPageTitle(i)).append(';');
        }
        assertEquals("News;Events;Courses;Brochure;Contact Us;", titles.toString());
    }

    @Test
    public void aWrongAppKeyEndsInTheAuthFailedMessage() {
        // Set before launch, so the first request already carries it.
        AppConfig.setAppKey(host.app, "0000-1111-2222-3333-4444-5555-6666-7777");
        host.launch();
        assertTrue(host.runUntilShown(host.app.getString(R.string.auth_failed), 20000));
        assertTrue(host.current() instanceof SplashScreen);
        // turned, the screen shows the message again
        host.current().recreate();
        host.step();
        assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.auth_failed)));
    }
}
