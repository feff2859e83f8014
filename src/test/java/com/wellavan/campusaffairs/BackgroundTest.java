/*
 * Checks what the app does apart from taps: how it reacts to connectivity changes, to device
 * broadcasts that restart MainService, to the register action, and to MainService's onTaskRemoved.
 * connectivity() sets the shadow ConnectivityManager's active network and then broadcasts
 * CONNECTIVITY_ACTION, so receivers see the change. The results are read from AppTest's request
 * counter, from the stub server's device map keyed by DeviceInfo's id, and from the services and
 * activities the shadow app records.
 */
package com.wellavan.campusaffairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.util.DeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * What the app does in the background: on connectivity and device broadcasts, and when its task
 * is removed
 */
public class BackgroundTest extends AppTest {

    /** The device's network changes: null for none */
    private void connectivity(NetworkInfo network) {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The step lets the broadcast's receivers run before the caller goes on.
        host.step();
    }

    @Test
    public void offlineTheAppSendsNothingTillTheNetworkIsBack() {
        host.openMain(R.id.tvCurrentStudent);
        host.runUntilShown("Student survey", 15000);
        host.runUntil(() -> false, 1000);
        // The current network is kept so that it can be restored later.
        NetworkInfo network = ((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity(null);
        // only service requests wait for the network; images are fetched apart
        long requests = requests("/svc/");
        host.pullDown(host.current().findViewById(R.id.rvNewsBytes));
        assertTrue(host.runUntilShown(host.app.getString(R.string.generic_error), 5000));
        assertEquals(requests, requests("/svc/"));

        // The error dialog is dismissed through its OK button before the network comes back.
        host.tap(host.find("OK"));
        connectivity(network);
        host.pullDown(host.current().findViewById(R.id.rvNewsBytes));
        // With the network restored, a new pull-down must send at least one more service request
        // within 5 seconds.
        assertTrue(host.runUntil(() -> requests("/svc/") > requests, 5000));
    }

    /** The main screen once the app's start-up requests are done; the device id */
    private String openMainRegistered(int roleView) {
        host.openMain(roleView);
        String device = DeviceInfo.getDeviceId(host.app);
        // The device id is the registration key on the server, and the extra half second lets the
        // remaining start-up requests finish.
        host.runUntil(() -> server.getDevices().containsKey(device), 10000);
        host.runUntil(() -> false, 500);
        return device;
    }

    @Test
    public void deviceEventsRestartTheServiceAndTheRegisterActionRegistersAgain() {
        String device = openMainRegistered(R.id.tvFutureStudent);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // After ACTION_SCREEN_ON and an idle main looper, the next started service must be
        // MainService.
        assertEquals(MainService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

        server.getDevices().clear();
        host.app.sendBroadcast(new Intent(host.app.getPackageName() + ".gcm.action.REGISTER"));
        // With the server's device map emptied, the package's gcm.action.REGISTER broadcast must
        // register the same id again.
        assertTrue(host.runUntil(() -> server.getDevices().containsKey(device), 10000));
    }

    @Test
    public void removingTheTaskKeepsTheServiceGoing() {
        openMainRegistered(R.id.tvCurrentStudent);
        // A MainService built apart from the app is created and told, with a null intent, that its
        // task was removed; the app must then mark itself as in the background and start
        // DummyActivity.
        Robolectric.buildService(MainService.class).create().get().onTaskRemoved(null);
        assertTrue(CampusAffairs.getInstance().getPopupPreferences().isAmInBackground());
        assertEquals(DummyActivity.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
        host.step();
        Intent service = shadowOf(host.app).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        // After a step, MainService is started again with 15 in its action extra, and MainActivity
        // is still current.
        assertEquals(15, service.getIntExtra("action", -1));
        assertTrue(host.current() instanceof MainActivity);
    }
}
