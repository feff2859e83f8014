/*
 * A single Robolectric test used as a launcher rather than a check. It starts the stub server on
 * the port from -Dport (0 takes a free one), launches the app, and prints each screen through a
 * Host given System.out. When -Drole is set and the role selection screen comes up, it taps that
 * role, then opens each drawer entry by name and leaves it open for the wait. It ends by printing
 * how many devices registered and stopping the server.
 */
package com.wellavan.campusaffairs;

import android.support.v7.widget.RecyclerView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.adapter.ContentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.StubServer;

/**
 * Starts the app as the README's Start section says: the school's server stand-in, then the
 * launcher activity, printing each screen. -Drole=current|future|alumni picks that role on the
 * role selection screen, goes on to the main screen and opens each of the drawer's screens in
 * turn; -Dseconds=n gives each screen n seconds (default 3).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StubServer server = Host.startServer(Integer.getInteger("port", 0));
        System.out.println("School server stand-in: " + server.getBase());
        // seconds is read as an int and scaled to milliseconds, for example -Dseconds=5 gives
        // 5000.
        long wait = 1000L * Integer.getInteger("seconds", 3);
        Host host = new Host(System.out);
        host.launch();
        // Either screen may come first, and the tour runs only from RoleSelectionActivity, so
        // going straight to the main screen skips it.
        host.runUntil(() -> host.current() instanceof RoleSelectionActivity || host.current() instanceof MainActivity, 20000);
        String role = System.getProperty("role");
        if (role != null && host.current() instanceof RoleSelectionActivity) {
            // Only the first letter counts: f picks future, a picks alumni, and anything else
            // picks current.
            int id = role.startsWith("f") ? R.id.tvFutureStudent : role.startsWith("a") ? R.id.tvAlumni : R.id.tvCurrentStudent;
            host.tap(host.current().findViewById(id));
            host.runUntil(() -> host.current() instanceof MainActivity, 20000);
            host.runUntil(() -> false, wait);
            RecyclerView items = (RecyclerView) host.current().findViewById(R.id.drawerList);
            for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
                // The drawer's adapter is a ContentAdapter, and each item's name is what
                // openScreen takes, the same names the tests pass to show().
                host.openScreen(((ContentAdapter) items.getAdapter()).getItem(i).getName());
                host.runUntil(() -> false, wait);
            }
        }
        host.runUntil(() -> false, wait);
        System.out.println("Devices registered with the server: " + server.getDevices().size());
        server.stop();
    }
}
