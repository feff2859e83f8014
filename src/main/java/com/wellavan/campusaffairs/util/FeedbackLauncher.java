/*
 * Initialises the feedback SDK from the site string resource each time show is called.
 */
package com.wellavan.campusaffairs.util;

import android.content.Context;
import android.text.TextUtils;

import com.campusaffairs.acmecampus.R;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

/**
 * Sets up the feedback service with the school's feedback site
 */
public class FeedbackLauncher {

    /**
     * Returns false when no feedback site is configured
     */
    public static boolean show(Context context) {
        String site = context.getString(R.string.uservoice_site);
        // An empty resource leaves the SDK uninitialised.
        if (TextUtils.isEmpty(site)) {
            return false;
        }
        // init runs again on every call, with a fresh Config.
        UserVoice.init(new Config(site), context);
        return true;
    }
}
