// Stand-in for the Facebook SDK 4.x class com.facebook.share.widget.ShareDialog, for a support
// Fragment: registerCallback, the static canShow(Class) and show(ShareLinkContent). show opens
// Facebook's web sharer (https://www.facebook.com/sharer/sharer.php?u=<encoded url>) with an
// ACTION_VIEW intent started from the fragment, so the share still leaves the app.
package com.facebook.share.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

    private static final String SHARER_URL = "https://www.facebook.com/sharer/sharer.php";

    private final Fragment fragment;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only link content can be shown; the web sharer takes nothing else.
     */
    public static boolean canShow(Class<?> contentType) {
        return contentType != null && ShareLinkContent.class.isAssignableFrom(contentType);
    }

    /**
     * The callback hears only of a failure to start the sharer: the browser reports no outcome
     * back to the app.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        Uri contentUrl = content == null ? null : content.getContentUrl();
        Uri.Builder sharer = Uri.parse(SHARER_URL).buildUpon();
        // appendQueryParameter percent-encodes the link.
        sharer.appendQueryParameter("u", contentUrl == null ? "" : contentUrl.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, sharer.build());
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalStateException e) {
            // No app can open the link, or the fragment is no longer attached to an activity.
            if (callback != null) {
                callback.onError(new FacebookException("cannot open the Facebook sharer", e));
            }
        }
    }
}
