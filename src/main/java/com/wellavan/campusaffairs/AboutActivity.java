/*
 * Shows the about screen through ContainerActivity and handles two button callbacks: one opens the
 * campus Facebook page, in the Facebook app when it is installed and enabled and otherwise in a
 * browser, and the other opens the UserVoice feedback screen when FeedbackLauncher.show returns
 * true.
 */
package com.wellavan.campusaffairs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.fragments.AboutFragment;
import com.wellavan.campusaffairs.util.FeedbackLauncher;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.Locale;

public class AboutActivity extends ContainerActivity {

  private String getFacebookUrl() {
    String pageId = getString(R.string.facebook_like_page_id);
    try {
      if (getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled) {
        return "fb://page/" + pageId;
      }
    } catch (PackageManager.NameNotFoundException e) {
      // Facebook app not installed, fall back to the web page
    }
    return String.format(Locale.US, "https://www.facebook.com/%s", pageId);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentFragment(new AboutFragment());
    showFragment(R.string.settings_about);
  }

  public void onFBLikeClicked(View view) {
    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
    facebookIntent.setData(Uri.parse(getFacebookUrl()));
    startActivity(facebookIntent);
  }

  public void onFeedbackClicked(View view) {
    if (FeedbackLauncher.show(getApplicationContext())) {
      UserVoice.launchUserVoice(this);
    }
  }
}
