/*
 * Holds the SQL that creates the eventurls table, each row an autoincrement id plus a role id and
 * a url id.
 */
package com.wellavan.campusaffairs.cache;

import android.provider.BaseColumns;

public final class EventUrlsContract {

    abstract static class EventUrlsEntry implements BaseColumns {

        static String CREATE_TABLE =
                "CREATE TABLE " + "eventurls" + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "roleid" + " INTEGER, " + "urlId" + " INTEGER)";
    }
}
