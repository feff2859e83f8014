/*
 * Full-screen alert for a notification that can appear over the lock screen, with its title and
 * message taken from intent extras as HTML. Each popup gets a random id, stores it in
 * DisplaySettings and listens for a local broadcast whose action is that id. On start it
 * broadcasts the previously stored id, so an older popup that is still open closes itself. The
 * back key is ignored, so the popup ends through its close or open buttons, that broadcast, or the
 * system.
 */
package com.wellavan.campusaffairs;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.cache.DisplaySettings;

import java.util.UUID;

public class AlertPopupActivity extends AppCompatActivity {
  private String actionId;

  private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Finishes just for this popup's own id, and stays open while the keyguard still restricts
      // input.
      if (intent != null && intent.getAction().equalsIgnoreCase(actionId)) {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (!km.inKeyguardRestrictedInputMode()) {
          finish();
        }
      }
    }
  };

  private void showNotificationContent() {
    Bundle b = getIntent().getExtras();
    if (b != null) {
      String notifTitle = b.getString("NotifTitle");
      String notifMessage = b.getString("NotifMessage");

      TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
      if (tvTitle != null) {
        // Html.fromHtml parses tags in the extras, so a title such as <b>Exam</b> is shown in
        // bold.
        tvTitle.setText(Html.fromHtml(notifTitle));
      }

      TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
      if (tvMessage != null) {
        tvMessage.setText(Html.fromHtml(notifMessage));
      }
    }
  }

  @Override
  public void onBackPressed() {
    // DO NOT CALL super.onBackPressed;
  }

  public void onCloseClicked(View view) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(0);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // requestWindowFeature has to run before setContentView; these flags let the popup show over
    // the lock screen, wake the screen and keep it on.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    setContentView(R.layout.alert_popup);

    actionId = UUID.randomUUID().toString();

    if ("com.campusaffairs.acmecampus".endsWith("com.campusaffairs.samplecampus")) {
      ImageView ivIcon = (ImageView) findViewById(R.id.ivIcon);
      ivIcon.setImageResource(R.drawable.ic_popup);
    }

    showNotificationContent();

    // Close any popup still showing from an earlier notification
    DisplaySettings prefs = new DisplaySettings(getApplicationContext());
    // The previous id is read before being overwritten with this popup's id; in the other order
    // the popup would broadcast its own id and close itself.
    String lastActionId = prefs.getLastNotifPopupDisplayUuid();
    prefs.setLastNotifPopupDisplayUuid(actionId);

    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(closeReceiver, new IntentFilter(actionId));
    if (!TextUtils.isEmpty(lastActionId)) {
      LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(lastActionId));
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes the receiver registered in onCreate so a finished popup no longer gets close
    // broadcasts.
    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(closeReceiver);
  }

  public void onOpenClicked(View view) {
    try {
      Bundle b = getIntent().getExtras();

      int notifId = b.getInt("NotifId_ORIG");
      String notifTitle = b.getString("NotifTitle");
      String notifMessage = b.getString("NotifMessage");
      int notifCount = b.getInt("NotifCount");
      long time = b.getLong("NotifTime", 0);

      // With a NotifCount of 3 the list in MainActivity opens; with 1, or a missing count read as
      // 0, NotificationDetailsActivity opens.
      Intent intent = new Intent(getApplicationContext(), (notifCount > 1) ? MainActivity.class
          : NotificationDetailsActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // CLEAR_TASK together with NEW_TASK starts the target in a fresh task, clearing whatever
      // that task held before.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      intent.putExtra("FragmentId", 2);

      intent.putExtra("NotifId", -1L);

      // Just a single notification passes on its original id; a count of 0 opens the details
      // screen without one.
      if (notifCount == 1) {
        intent.putExtra("NotifId_ORIG", notifId);
      }
      intent.putExtra("NotifTitle", notifTitle);
      intent.putExtra("NotifMessage", notifMessage);
      intent.putExtra("NotifTime", time);

      finish();
      startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
