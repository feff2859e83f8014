// Stand-in for the UserVoice SDK class com.uservoice.uservoicesdk.UserVoice: init(Config, Context)
// (FeedbackLauncher) keeps the configured site, and launchUserVoice(Context) (AboutActivity)
// opens that feedback site (https://<site>/) with an ACTION_VIEW intent.
package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public final class UserVoice {

    private static Config config;

    private UserVoice() {
    }

    public static synchronized void init(Config newConfig, Context context) {
        config = newConfig;
    }

    /**
     * Does nothing until init has been given a site.
     */
    public static void launchUserVoice(Context context) {
        Config current;
        synchronized (UserVoice.class) {
            current = config;
        }
        if (context == null || current == null || TextUtils.isEmpty(current.getSite())) {
            return;
        }
        String site = current.getSite().trim();
        String url = site.startsWith("http://") || site.startsWith("https://") ? site : "https://" + site;
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("UserVoice", "no app can open " + url, e);
        }
    }
}
