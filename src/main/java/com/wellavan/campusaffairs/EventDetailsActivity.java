/*
 * Hosts EventDetailsFragment in ContainerActivity, passing the title_events string resource to
 * showFragment.
 */
package com.wellavan.campusaffairs;

import android.os.Bundle;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.fragments.EventDetailsFragment;

public class EventDetailsActivity extends ContainerActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentFragment(new EventDetailsFragment());
    showFragment(R.string.title_events);
  }
}
