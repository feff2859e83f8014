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
        host.step();
    }

    @Test
    public void offlineTheAppSendsNothingTillTheNetworkIsBack() {
        host.openMain(R.id.tvCurrentStudent);
        host.runUntilShown("Student survey", 15000);
        NetworkInfo network = ((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity(null);
        int requests = server.getRequests().size();
        host.pullDown(host.current().findViewById(R.id.rvNewsBytes));
        assertTrue(host.runUntilShown(host.app.getString(R.string.generic_error), 5000));
        assertEquals(requests, server.getRequests().size());

        host.tap(host.find("OK"));
        connectivity(network);
        host.pullDown(host.current().findViewById(R.id.rvNewsBytes));
        assertTrue(host.runUntil(() -> server.getRequests().size() > requests, 5000));
    }

    @Test
    public void deviceEventsRestartTheServiceAndTheRegisterActionRegistersAgain() {
        host.openMain(R.id.tvFutureStudent);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.step();

        server.getDevices().clear();
        host.app.sendBroadcast(new Intent(host.app.getPackageName() + ".gcm.action.REGISTER"));
        assertTrue(host.runUntil(() -> server.getDevices().containsKey(DeviceInfo.getDeviceId(host.app)), 10000));
    }

    @Test
    public void removingTheTaskKeepsTheServiceGoing() {
        host.openMain(R.id.tvCurrentStudent);
        Robolectric.buildService(MainService.class).create().get().onTaskRemoved(null);
        assertTrue(CampusAffairs.getInstance().getPopupPreferences().isAmInBackground());
        assertEquals(DummyActivity.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
        host.step();
        Intent service = shadowOf(host.app).peekNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        assertEquals(15, service.getIntExtra("action", -1));
        host.step();
        assertTrue(host.current() instanceof MainActivity);
    }
}
