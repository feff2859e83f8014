/*
 * Shows the push notification settings fragment inside the shared container, under the push
 * notifications title.
 */
package com.wellavan.campusaffairs;

import android.os.Bundle;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.fragments.NotificationSettingsFragment;

public class NotificationSettingsActivity extends ContainerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentFragment(new NotificationSettingsFragment());
        showFragment(R.string.settings_push_notifs);
    }

}
