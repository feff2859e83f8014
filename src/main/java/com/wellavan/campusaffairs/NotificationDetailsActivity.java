/*
 * Shows the notification details fragment in the shared container. Going up or back from an inline
 * message reopens MainActivity on the notifications screen and marks it seen, and a new intent
 * reloads the fragment that is already shown.
 */
package com.wellavan.campusaffairs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.fragments.NotificationDetailsFragment;

public class NotificationDetailsActivity extends ContainerActivity {

    @Override
    public boolean onSupportNavigateUp() {
        // The fragment is found by using the notifications title string as its tag.
        String title = getString(R.string.title_notifications);
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(title);
        if (fragment != null
                && ((NotificationDetailsFragment) fragment)
                .isInlineMessage()) {
            Intent intent = new Intent(getApplicationContext(),
                    MainActivity.class);
            // FragmentId 2 and IsSeen true are the extras that MainActivity.onNewIntent checks to
            // show notifications and mark the first item read.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("FragmentId", 2);
            intent.putExtra("IsSeen", true);

            startActivity(intent);
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as up, so both reopen MainActivity for inline messages.
        onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentFragment(new NotificationDetailsFragment());
        showFragment(R.string.title_notifications);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String title = getString(R.string.title_notifications);
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(title);
        // Reuses the fragment already shown instead of adding a new one.
        if (fragment != null) {
            ((NotificationDetailsFragment) fragment).reloadFromIntent();
        }
    }

}
