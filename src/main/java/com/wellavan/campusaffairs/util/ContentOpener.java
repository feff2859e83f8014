/*
 * Chooses how to show a link. openPdf looks for a downloaded copy, named the way FileDownloader
 * names it, and hands it to an external PDF viewer. Without such a copy it falls back, like
 * openWeb, to WebViewActivity with a page title and optional share extras.
 */
package com.wellavan.campusaffairs.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.wellavan.campusaffairs.WebViewActivity;
import com.wellavan.campusaffairs.model.ShareContent;

import java.io.File;

/**
 * Opens web pages and documents: a downloaded document in the device's viewer, anything else in
 * WebViewActivity, which offers the share content.
 */
public class ContentOpener {

    private Context context;

    public ContentOpener(Context context) {
        this.context = context;
    }

    /**
     * A content uri of the downloaded copy of the url's file, or Uri.EMPTY when there is none
     */
    public Uri getFileUri(String url) {
        if (url == null || url.isEmpty()) {
            return Uri.EMPTY;
        }
        File file = FileDownloader.localFile(context, url);
        if (!file.exists()) {
            return Uri.EMPTY;
        }
        // The authority must match the one the app's FileProvider is registered under, or
        // getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
    }

    public void openPdf(String url, ShareContent share) {
        Uri local = getFileUri(url);
        // Identity works because getFileUri returns the Uri.EMPTY constant itself. Without a copy
        // the title is the file name, e.g. "guide.pdf" from ".../docs/guide.pdf".
        if (local == Uri.EMPTY) {
            open(url, Uri.parse(url).getLastPathSegment(), share);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(local, "application/pdf");
        // The read grant lets the viewer open the content uri; NEW_TASK is needed when the context
        // is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void openWeb(String url, ShareContent share) {
        open(url, Uri.parse(url).getHost(), share);
    }

    private void open(String url, String title, ShareContent share) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("pageTitle", title);
        if (share != null) {
            intent.putExtra("shareSubject", share.getSubject());
            intent.putExtra("shareBody", share.getBody());
            intent.putExtra("shareFileUrl", share.getFileUrl());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
