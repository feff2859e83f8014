/*
 * Turns each incoming push into stored state and, where the settings allow, user alerts.
 * onMessageReceived checks and stores the message, then reads back the full list of kept messages.
 * The list's size goes to showNotification as the notification number, and the popup gets the same
 * list joined as HTML. showNotification picks or creates a channel that matches the current sound
 * and vibration choice, then posts a notification whose tap opens MainActivity.
 */
package com.wellavan.campusaffairs.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;

import com.campusaffairs.acmecampus.R;
import com.google.android.gms.gcm.GcmListenerService;
import com.wellavan.campusaffairs.AlertPopupActivity;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.MainActivity;
import com.wellavan.campusaffairs.cache.NotificationSettings;

import java.util.ArrayList;

/**
 * Takes the school's push messages (data "Message", and "Time" in epoch seconds). As the
 * notification settings say, it posts the status-bar notification (id 0, which the app cancels
 * once the notifications are seen) and the alert popup. It always marks the notifications arrived
 * for the current role, keeps the message and tells the main screen with "notifaction.arrived".
 */
public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A missing or empty message ends here, so nothing is stored, shown or broadcast.
        String message = data.getString("Message");
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Expected in epoch seconds; only the popup uses it.
        String time = data.getString("Time");
        NotificationSettings settings = new NotificationSettings(getApplicationContext());
        int roleId = CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId();
        // A role id of -1 skips the arrived flag.
        if (roleId != -1) {
            settings.setNotifArrived(roleId, true);
        }
        // The message is stored before the list is read, so the count and the joined text reflect
        // the state after this message.
        settings.setPreviousNotifMsgs(message);
        ArrayList<String> messages = settings.getPreviousNotifMsgs();
        String title = getString(R.string.app_name);

        // The popup needs display-popup and show-alert both to be on.
        if (settings.isShowAlert()) {
            showNotification(settings, title, message, messages.size());
            if (settings.isDisplayPopup()) {
                Intent popup = new Intent(getApplicationContext(), AlertPopupActivity.class);
                popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                popup.putExtra("NotifTitle", title);
                // Joined with <br> so each message starts a new line in the popup's HTML.
                popup.putExtra("NotifMessage", TextUtils.join("<br>", messages));
                popup.putExtra("NotifCount", messages.size());
                // With no time, the current time in milliseconds is divided by 1000 to match the
                // seconds the server sends.
                popup.putExtra("NotifTime", TextUtils.isEmpty(time) ? System.currentTimeMillis() / 1000 : Long.parseLong(time));
                startActivity(popup);
            }
        }
        // Sent whether or not an alert was shown.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("notifaction.arrived"));
    }

    private void showNotification(NotificationSettings settings, String title, String message, int count) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String tone = settings.getAlertTone("");
        // Sound needs both the play-sound setting and a non-empty tone URI; otherwise it is null.
        Uri sound = settings.isPlaySound() && !TextUtils.isEmpty(tone) ? Uri.parse(tone) : null;
        // The pattern waits 0 ms, then vibrates for 500 ms.
        long[] vibration = settings.isVibrate() ? new long[] {0, 500} : null;
        // From Android 8 on, sound and vibration belong to the channel: one channel each choice
        String channelId = "alerts" + (sound != null ? "_" + tone.hashCode() : "") + (vibration != null ? "_vibrate" : "");
        // For example, no sound with vibration gives "alerts_vibrate", and a tone with vibration
        // gives "alerts_" plus the tone's hashCode plus "_vibrate". Each channel id is created
        // only once, because Android fixes a channel's sound and vibration after creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.settings_push_notifs), NotificationManager.IMPORTANCE_HIGH);
            // A null sound leaves the channel silent.
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            channel.enableVibration(vibration != null);
            channel.setVibrationPattern(vibration);
            manager.createNotificationChannel(channel);
        }

        Intent open = new Intent(getApplicationContext(), MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("FragmentId", 2);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras; FLAG_IMMUTABLE is added only from API 23.
        PendingIntent openIntent = PendingIntent.getActivity(getApplicationContext(), 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_popup)
                .setContentTitle(title)
                .setContentText(Html.fromHtml(message))
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(openIntent);
        // Before Android 8 these builder settings apply; from 8 on, the channel's settings are
        // used instead.
        if (sound != null) {
            builder.setSound(sound);
        }
        if (vibration != null) {
            builder.setVibrate(vibration);
        }
        // The fixed id 0 makes each push replace the previous notification, and the number shows
        // how many messages are kept.
        manager.notify(0, builder.build());
    }
}
