/*
 * Starts itself through static helpers that pack an action code, action data, role id and login
 * type into the intent, and passes every start command to ServerRequestHandler. It returns
 * START_STICKY, and when the app's task is removed it marks the app as in the background and opens
 * DummyActivity in a new task.
 */
package com.wellavan.campusaffairs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.wellavan.campusaffairs.util.ServerRequestHandler;

public class MainService extends Service {
    /**
     * Sends action code 14 with empty data and login type 1.
     */
    public static void startAction(Context context, int roleId) {
        startAction(context, 14, "", roleId, 1);
    }

    public static void startAction(Context context, int action, int roleId) {
        startAction(context, action, "", roleId);
    }

    public static void startAction(Context context, int action, int roleId, int loginType) {
        startAction(context, action, "", roleId, loginType);
    }

    public static void startAction(Context context, int action,
                                   String actionData, int roleId) {
        startAction(context, action, actionData, roleId, 1);
    }

    /**
     * All overloads end here. A null context starts nothing, and any exception from starting the
     * service is caught and ignored.
     */
    private static void startAction(Context context, int action,
                                    String actionData, int roleId, int loginType) {
        if (context != null) {
            try {
                Context appContext = context.getApplicationContext();
                Intent intent = new Intent(appContext, MainService.class);
                // An action of -1 sends an intent with no extras at all.
                if (action != -1) {
                    intent.putExtra("action", action);
                    intent.putExtra("actiondata", actionData);
                    intent.putExtra("RoleId", roleId);
                    intent.putExtra("lt",loginType);
                }
                appContext.startService(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends role id -1, empty data and login type 1.
     */
    public static void startActionNoRole(Context context, int action) {
        startAction(context, action, -1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Raises the priority of the thread that runs onStartCommand before the handler
            // processes the intent.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            new ServerRequestHandler(this.getApplicationContext()).handleIntent(intent);
        } catch (Exception e) {
        }
        // START_STICKY lets the system recreate the service after it is killed, and then it may
        // call onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        CampusAffairs.getInstance().getPopupPreferences()
                .setAmInBackground(true);
        // A service is not an activity context, so FLAG_ACTIVITY_NEW_TASK is needed to start an
        // activity from it.
        Intent intent = new Intent(this, DummyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
