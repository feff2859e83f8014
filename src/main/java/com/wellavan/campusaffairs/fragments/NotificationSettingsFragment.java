/*
 * Lets the user switch notification preferences on and off and choose an alert tone, saving each
 * change at once through a NotificationSettings object. onCreateView builds that object, seeds
 * each checkbox from the stored values and tags each one with an integer code. One shared change
 * listener sends the tag and the new state to applySetting, which calls the matching setter.
 * Tapping the tone text opens the system ringtone picker with request code 999, and
 * onActivityResult stores the picked URI and shows its title. The show-alert toggle also shows or
 * hides the block of dependent settings.
 */
package com.wellavan.campusaffairs.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.cache.NotificationSettings;

public class NotificationSettingsFragment extends Fragment {

    /**
     * Created in onCreateView, so applySetting and the picker methods rely on the view having been
     * built first.
     */
    private NotificationSettings prefs;
    private TextView selectedToneView;
    private LinearLayout otherSettings;

    private View.OnClickListener toneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openRingtonePicker();
        }
    };
    /**
     * Shared by all four checkboxes. The Integer tag set in onCreateView chooses the preference,
     * and buttons without an Integer tag are ignored.
     */
    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (compoundButton.getTag() != null && compoundButton.getTag() instanceof Integer) {
                applySetting(((Integer)compoundButton.getTag()).intValue(), isChecked);
            }
        }
    };

    /**
     * Maps a tag code to a preference setter: 0 is show alert, 1 popup, 2 sound and 4 vibrate. Any
     * other code returns without changing anything. For these codes value must be a Boolean, or
     * the cast throws.
     */
    private void applySetting(int id, Object value) {
        switch (id) {
            case 0:
                prefs.setShowAlert(((Boolean)value).booleanValue());
                // Turning alerts off hides the dependent settings block so the screen matches the
                // stored flag.
                otherSettings.setVisibility(((Boolean)value).booleanValue() ? View.VISIBLE : View.GONE);
                return;
            case 1:
                prefs.setDisplayPopup(((Boolean)value).booleanValue());
                return;
            case 2:
                prefs.setPlaySound(((Boolean)value).booleanValue());
                return;
            case 4:
                prefs.setVibrate(((Boolean)value).booleanValue());
                // Turning vibrate on plays a 500 ms sample pulse, but only when the device reports
                // a vibrator. Turning it off just stores the flag.
                Vibrator vibrator = (Vibrator) this.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator!=null && vibrator.hasVibrator() && (Boolean)value) {
                    // Vibrate for 500 milliseconds
                    vibrator.vibrate(500);
                }
                return;
            default:
                return;
        }
    }

    private void openRingtonePicker() {
        // The picker lists only notification sounds, offers silent and default entries, and
        // preselects the stored tone. Request code 999 must match the check in onActivityResult.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(
                RingtoneManager.EXTRA_RINGTONE_TITLE,
                getString(R.string.settings_push_notifs_alert_tone));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(
                RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                Uri.parse(prefs.getAlertTone("")));
        startActivityForResult(intent, 999);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push_notifications, container, false);
        prefs = new NotificationSettings(this.getActivity().getApplicationContext());

        // Each setChecked runs before the listener is attached, so seeding the stored values
        // neither writes them back nor triggers the vibrate pulse.
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.cbShowAlerts);
        checkBox.setChecked(prefs.isShowAlert());
        checkBox.setTag(Integer.valueOf(0));
        checkBox.setOnCheckedChangeListener(checkChangeListener);

        checkBox = (CheckBox)view.findViewById(R.id.cbDisplayAlertPopup);
        checkBox.setChecked(prefs.isDisplayPopup());
        checkBox.setTag(Integer.valueOf(1));
        checkBox.setOnCheckedChangeListener(checkChangeListener);

        checkBox = (CheckBox)view.findViewById(R.id.cbPlaySound);
        checkBox.setChecked(prefs.isPlaySound());
        checkBox.setTag(Integer.valueOf(2));
        checkBox.setOnCheckedChangeListener(checkChangeListener);

        checkBox = (CheckBox)view.findViewById(R.id.cbVibrate);
        checkBox.setChecked(prefs.isVibrate());
        checkBox.setTag(Integer.valueOf(4));
        checkBox.setOnCheckedChangeListener(checkChangeListener);
        otherSettings = (LinearLayout)view.findViewById(R.id.llOtherSettings);
        selectedToneView = (TextView)view.findViewById(R.id.tvSelectedTone);
        selectedToneView.setOnClickListener(toneClickListener);
        selectedToneView.setTag(Integer.valueOf(3));
        // Shows the stored tone's title. Any failure while resolving it is logged, and the text
        // from the layout stays in place.
        try {
            Uri toneUri = Uri.parse(prefs.getAlertTone(""));
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), toneUri);
            selectedToneView.setText(ringtone.getTitle(getActivity()));
        } catch (Exception e) {
            Log.e("NotifSettingsFragment", e.getMessage());
        }

        // Sets the starting visibility of the dependent block, because applySetting only changes
        // it on a later toggle.
        if (!prefs.isShowAlert()) {
            otherSettings.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result for request 999 is handled. A null picked URI leaves
        // both the stored tone and the label unchanged.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 999)) {
            Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (pickedUri != null) {
                prefs.setAlertTone(pickedUri.toString());
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), pickedUri);
                selectedToneView.setText(ringtone.getTitle(getActivity()));
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
