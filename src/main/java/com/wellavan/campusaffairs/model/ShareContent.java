/*
 * Holds one share's texts and turns them into a chooser intent. The constructor replaces null
 * arguments with empty strings, so createShareIntent can test and join them without null checks. A
 * file is attached only when fileUrl is non-empty and ContentOpener returns a URI other than
 * Uri.EMPTY.
 */
package com.wellavan.campusaffairs.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.wellavan.campusaffairs.util.ContentOpener;

/**
 * What a share sends: a subject, a body closed by the school's signature link, and the
 * downloaded copy of a file when there is one.
 */
public class ShareContent {

    private Context context;
    private String subject, body, fileUrl, footer;

    public ShareContent(Context context, String subject, String body, String fileUrl, String footer) {
        this.context = context;
        this.subject = subject == null ? "" : subject;
        this.body = body == null ? "" : body;
        this.fileUrl = fileUrl == null ? "" : fileUrl;
        this.footer = footer == null ? "" : footer;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * A chooser for an intent of the given action and type
     */
    public Intent createShareIntent(String action, String mimeType, String chooserTitle) {
        Intent intent = new Intent(action);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // With body "Hi" and footer "x" the text is "Hi\n\nx"; an empty footer leaves the body as
        // it is.
        intent.putExtra(Intent.EXTRA_TEXT, footer.isEmpty() ? body : body + "\n\n" + footer);
        Uri file = TextUtils.isEmpty(fileUrl) ? Uri.EMPTY : new ContentOpener(context).getFileUri(fileUrl);
        if (file != Uri.EMPTY) {
            intent.putExtra(Intent.EXTRA_STREAM, file);
            // Lets the chosen app read the attached content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return Intent.createChooser(intent, chooserTitle);
    }
}
