/*
 * Caches campus data in a local SQLite database and reads it back as model objects: news items,
 * courses and their types, staff, notifications, a brochure per role, calendar event data, feed
 * entries and key-value settings. Each public read or write brackets its work with openDatabase
 * and closeDatabase, which count callers: the first open fetches the writable handle into the
 * shared database field and the last close closes it. Private helpers such as updateOrInsert use
 * that field directly, so they must run inside such a pair. Writes are mostly upserts on an item
 * id column, while deletions keep a caller-supplied id list and remove the rest of a role's or a
 * feed's rows, sometimes with the files those rows name. Reads filter by role and add role 0 rows
 * when a miscellaneous setting for that role is yes.
 */
package com.wellavan.campusaffairs.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.wellavan.campusaffairs.model.Announcement;
import com.wellavan.campusaffairs.model.Attachment;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Contact;
import com.wellavan.campusaffairs.model.Course;
import com.wellavan.campusaffairs.model.EventUrl;
import com.wellavan.campusaffairs.model.Event;
import com.wellavan.campusaffairs.model.Notice;
import com.wellavan.campusaffairs.model.Report;
import com.wellavan.campusaffairs.model.StaffMember;
import com.wellavan.campusaffairs.model.Tag;
import com.wellavan.campusaffairs.model.TimeRangeQuery;
import com.wellavan.campusaffairs.response.ApiResult;
import com.wellavan.campusaffairs.util.ModuleLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SQLite accessor - handles all communication with the local database,
 * sharing one reference-counted connection between callers
 */
public class CacheController extends SQLiteOpenHelper {
    /**
     * Number of openDatabase calls not yet matched by closeDatabase. The handle is fetched when
     * the count goes from 0 to 1 and closed when it returns to 0, so an open left unmatched keeps
     * the database open for everyone.
     */
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * Used to find app-specific external folders when files are deleted and passed to ModuleLoader
     * for notification time ranges; when it is null, deleteItemsFromTable skips file deletion.
     */
    private Context context = null;

    /**
     * Shared handle set by the first openDatabase. Methods use it directly, so it is only usable
     * while openCount is above zero.
     */
    private SQLiteDatabase database;

    /**
     * One slot per listener kind. Each setter replaces the previous listener, and the matching
     * notify methods call it directly on the calling thread.
     */
    private RssListener rssListener = null;
    private BrochureListener brochureListener = null;
    private StaffListener staffListener = null;
    private NotificationListener notificationListener = null;
    private CourseListener courseListener = null;
    private RefreshListener refreshListener = null;
    private EventListener eventListener = null;
    private NewsListener newsListener = null;

    /**
     * Opens nothing yet: the helper is bound to the file appdata.db at schema version 5, and
     * onCreate or onUpgrade run on the first getWritableDatabase call made by openDatabase.
     */
    public CacheController(Context context) {
        super(context, "appdata.db", null, 5);
        this.context = context;
    }

    /**
     * Utility function for finding number of days between two dates
     *
     * @param date1 1st date
     * @param date2 2nd date
     * @return difference in number of days
     */
    private static long daysBetween(Date date1, Date date2) {
        // Both dates are cut to midnight, so only calendar days count: 23:00 on one day and 01:00
        // on the next give 1. The loop steps forward a day at a time and returns 0 when date1 is
        // on or after date2.
        Calendar day1 = startOfDay(date1);
        Calendar day2 = startOfDay(date2);
        long daysBetween = 0;
        while(day1.before(day2)) {
            day1.add(Calendar.DATE, 1);
            daysBetween = daysBetween + 1;
        }
        return daysBetween;
    }

    /**
     * Finds the ids of a role's rows in a table that are not in the given list
     *
     * @param table   Appropriate table to query
     * @param idField Field name denoting ids
     * @param ids     Comma separated ids to keep
     * @param roleId  Role whose rows are checked
     * @return comma separated ids to delete
     */
    private String getIdsToDelete(String table, String idField, String ids, int roleId) {
        String idsToDelete = null;
        try {
            String[] idArgs = parseIdList(ids);
            // The %id%, %rid% and %tbl% markers are replaced first, leaving %d and %s for
            // String.format. For table staff, role 2 and three ids this becomes select
            // group_concat(id, ',') ... where roleid = 2) where id not in (?,?,?), with the ids
            // bound as arguments. group_concat yields null when no id is left over, so the method
            // returns null both then and on an exception.
            String query = String.format("select group_concat(%id%, ',') as ids from (select distinct %id% from %tbl% where %rid% = %d) where %id% not in (%s)"
                    .replaceAll("%id%", idField)
                    .replaceAll("%rid%", "roleid")
                    .replaceAll("%tbl%", table), roleId, placeholders(idArgs.length));

            openDatabase();
            Cursor c = database.rawQuery(query, idArgs);
            // The query returns a single row. Its ids column is a comma-joined string such as 5,9,
            // which deleteItemsFromTable parses again with parseIdList.
            if (c != null && c.moveToFirst()) {
                idsToDelete = c.getString(c.getColumnIndex("ids"));
                c.close();
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getIdsToDelete #####");
        } finally {
            if (database != null) closeDatabase();
        }

        return idsToDelete;
    }

    /**
     * Builds the query which joins the file urls of the given rows with '|'
     *
     * @param table        Appropriate table to query
     * @param idField      Field name denoting ids
     * @param filesField   File (url) field
     * @param filesToCheck Comma separated placeholders for the ids of the rows
     * @return String with computed SQL
     */
    private String buildFilesQuery(String table, String idField, String filesField, String filesToCheck) {
        // Joining with '|' lets deleteFiles split the result apart, so a url that itself holds '|'
        // would be split in two. Example: staff, pic and '?,?' give select group_concat(pic, '|')
        // as files from (select distinct * from staff where id in (?,?)).
        return String.format("select group_concat(%files%, '|') as files from (select distinct * from %tbl% where %id% in (%s))"
                .replaceAll("%id%", idField)
                .replaceAll("%files%", filesField)
                .replaceAll("%tbl%", table), filesToCheck);
    }

    /**
     * Splits a comma separated list of ids into separate values; quoted values
     * may contain commas and doubled quotes
     */
    private static String[] parseIdList(String ids) {
        // Example: the text 3, 'a,b', 'it''s' gives three values: 3, then a,b, then it's. An
        // unquoted value runs to the next comma and is trimmed. A quoted value runs to its closing
        // quote, turns '' into one quote and is not trimmed, and anything after its closing quote
        // up to the comma is dropped.
        ArrayList<String> values = new ArrayList<>();
        int i = 0;
        int n = ids.length();
        while (i < n) {
            while (i < n && ids.charAt(i) == ' ') i++;
            StringBuilder value = new StringBuilder();
            if (i < n && ids.charAt(i) == '\'') {
                i++;
                while (i < n) {
                    char ch = ids.charAt(i++);
                    if (ch != '\'') {
                        value.append(ch);
                    } else if (i < n && ids.charAt(i) == '\'') {
                        value.append('\'');
                        i++;
                    } else {
                        break;
                    }
                }
                while (i < n && ids.charAt(i) != ',') i++;
                values.add(value.toString());
            } else {
                while (i < n && ids.charAt(i) != ',') value.append(ids.charAt(i++));
                values.add(value.toString().trim());
            }
            // Steps past the comma. A trailing comma ends the loop without adding an empty value,
            // but a leading or doubled comma yields an empty string; empty input gives an empty
            // array.
            i++;
        }
        return values.toArray(new String[0]);
    }

    /**
     * Builds the bind markers for an IN list: 3 gives ?,?,? and 0 gives an empty string. The
     * argument array bound with it must have exactly count entries.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * Helper function to truncate calendar for date comparison
     *
     * @param date date for which we wish to truncate day
     * @return calendar set to the start of that day
     */
    private static Calendar startOfDay(Date date) {
        // Calendar.getInstance uses the default time zone, so the day boundary follows the
        // device's zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Deletes a role's rows of a table whose ids are not in the given list, together with
     * the files their urls point to
     *
     * @param idsToKeep     Comma separated ids to keep
     * @param roleId        Role whose rows are checked
     * @param table         Table to perform the delete
     * @param filesField    Files field, generally url in this table
     * @param directoryType Directory where any urls are located
     * @return whether or not the operation succeeded
     */
    private boolean deleteItemsFromTable(String idsToKeep, int roleId, String table, String filesField, String directoryType) {
        boolean succeeded = false;
        String filesToDelete = "";

        // Runs in its own open and close pair before this method opens the database again. The ids
        // it finds belong to the role's rows that are not in idsToKeep.
        String idsToDelete = getIdsToDelete(table, "id", idsToKeep, roleId);
        if (idsToDelete != null && !idsToDelete.isEmpty()) {
            try {
                openDatabase();
                database.beginTransaction();

                String query;
                String[] idArgs = parseIdList(idsToDelete);
                String idPlaceholders = placeholders(idArgs.length);
                // The urls are read before the delete, inside the same transaction, because once
                // the rows are gone their file names can no longer be found. An empty filesField
                // or directoryType skips this lookup.
                if (directoryType != null && !directoryType.equals("") && !filesField.equals("")) {
                    query = buildFilesQuery(table, "id", filesField, idPlaceholders);
                    Cursor c = database.rawQuery(query, idArgs);
                    if (c != null && c.moveToFirst()) {
                        filesToDelete = c.getString(c.getColumnIndex("files"));
                        c.close();
                    }
                }
                String whereClause = String.format("%s in (%s)", "id", idPlaceholders);
                // succeeded is true here only when at least one row was removed.
                succeeded = database.delete(table, whereClause, idArgs) > 0;

                database.setTransactionSuccessful();

                // File removal runs after the transaction is marked successful, so a failed file
                // delete changes only the returned flag and the row delete still commits in the
                // finally block. When files are deleted, the result comes from deleteFiles alone.
                if (context != null && directoryType != null && filesToDelete != null) {
                    if (!directoryType.equals("") && !filesToDelete.isEmpty()) {
                        // getExternalFilesDir gives the app-specific folder for the type: Pictures
                        // for staff photos, Downloads for news pdfs.
                        String directory = context.getExternalFilesDir(directoryType).getAbsolutePath();
                        succeeded = deleteFiles(directory, filesToDelete);
                    }
                }
            } catch (Exception e) {
                Log.e("CacheController", "###### Exception in deleteItemsFromTable ##### table = " + table);
            } finally {
                if (database != null) {
                    database.endTransaction();
                    closeDatabase();
                }
            }
        }

        return succeeded;
    }

    /**
     * Updates the matching rows, or inserts the values when no row matched.
     * New notifications start out unseen.
     */
    private boolean updateOrInsert(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
        // Depends on the shared database already being open; every caller wraps this call between
        // openDatabase and closeDatabase.
        database.beginTransaction();
        long result = -1;

        try {
            // update returns the number of matching rows, and zero means no row has this key, so
            // the values are inserted instead. Example: saveCourse for id 12 updates the row whose
            // id is 12, or inserts a new row when there is none.
            result = database.update(tableName, cv, whereClause, whereArgs);
            if (result <= 0) {
                // The seen columns are set only on this insert path, so updating an existing
                // notification leaves its per-role seen flags as they were.
                if (tableName.equals("notification")) {
                    cv.put("seen_cs", 0);
                    cv.put("seen_fs", 0);
                    cv.put("seen_a", 0);
                }
                // insertOrThrow returns the new rowid or throws, and the catch turns a throw into
                // a false result by setting result to -1.
                result = database.insertOrThrow(tableName, null, cv);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("CacheController", "### Exception ### " + tableName);
            result = -1;
        } finally {
            database.endTransaction();
        }

        return result >= 0;
    }

    // Deletes a role's rows whose ids are not in the given list
    private boolean deleteIdReferences(String table, String ids, int roleId) {
        // Example: ids 4,7 and role 2 delete with id not in (?,?) and roleid=? bound to 4, 7, 2,
        // so only role 2's other rows go and rows of other roles, role 0 included, stay. The
        // result is true whenever the delete ran, even if no row matched.
        boolean succeeded = false;
        try {
            openDatabase();
            database.beginTransaction();

            succeeded = true;
            String[] idArgs = parseIdList(ids);
            String whereClause = String.format("%s not in (%s) and %s=?", "id", placeholders(idArgs.length), "roleid");
            // The role id goes in as the last bind argument to line up with the trailing roleid=?
            // marker.
            String[] whereArgs = Arrays.copyOf(idArgs, idArgs.length + 1);
            whereArgs[idArgs.length] = String.valueOf(roleId);
            database.delete(table, whereClause, whereArgs);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("CacheController", "###### Exception in deleteIDReferences #####");
            succeeded = false;
        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }
        return succeeded;
    }

    /**
     * contentList and args are index-aligned: the values at i are matched by the arguments at i.
     * The whole batch shares one transaction. The result reflects only the last row, a failure
     * that rolls the batch back returns false, and so does an empty list.
     */
    private boolean updateOrInsertAll(String tableName, ArrayList<ContentValues> contentList, String whereClause, ArrayList<String[]> args) {
        database.beginTransaction();
        long result = -1;

        try {
            // Each row decides between update and insert on its own. args must hold at least as
            // many entries as contentList, each filling the markers of whereClause, and inserted
            // notification rows get the same unseen defaults as in updateOrInsert.
            for (int i = 0; i < contentList.size(); i++) {
                result = database.update(tableName, contentList.get(i), whereClause, args.get(i));
                if (result <= 0) {
                    ContentValues cv = contentList.get(i);
                    if (tableName.equals("notification")) {
                        cv.put("seen_cs", 0);
                        cv.put("seen_fs", 0);
                        cv.put("seen_a", 0);
                    }
                    result = database.insertOrThrow(tableName, null, cv);
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("CacheController", "### Exception ### " + tableName);
            result = -1;
        } finally {
            database.endTransaction();
        }

        return result >= 0;
    }

    /**
     * filesToDelete holds url texts joined with '|'. Each is cut to its last path segment, slash
     * included, and appended to directory, so files/a.jpg in folder X becomes X/a.jpg. A file that
     * no longer exists is skipped without counting as a failure; only a delete that returns false
     * makes the result false.
     */
    private boolean deleteFiles(String directory, String filesToDelete) {
        boolean succeeded = true;

        try {
            String[] files;
            if (filesToDelete.contains("|")) {
                files = filesToDelete.split("\\|");
            } else {
                files = new String[]{filesToDelete};
            }

            for (String file : files) {
                if (file != null && !file.isEmpty()) {
                    // An entry without '/' makes lastIndexOf return -1, so substring(-1) throws
                    // and the catch ends the loop with the flag as it stood.
                    File toDelete = new File(directory + file.substring(file.lastIndexOf("/")));
                    if (toDelete.exists()) {
                        if (!toDelete.delete()) {
                            succeeded = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CacheController", "###### Exception in deleteFiles #####");
        }

        return succeeded;
    }

    /**
     * Maps a role to its seen column: 1 to seen_fs, 2 to seen_a, and 0 or any other value to
     * seen_cs. Each notification row keeps one flag per role, so every role has its own read
     * state.
     */
    private String seenColumn(int roleId) {
        String column = "seen_cs";
        if (roleId == 1)
            column = "seen_fs";
        else if (roleId == 2) {
            column = "seen_a";
        }

        return column;
    }

    /**
     * Finds the newest stored notification with exactly this message for the role, or null when
     * none matches. Role 0 matches only role 0 rows, while any other role also matches role 0
     * rows.
     */
    public Notice findNewNotification(int roleId, String message, long timestamp) {
        Cursor cursor = null;
        Notice notice = null;
        String clause = String.format("%s = ? and %s = ?", "roleid", "message");

        if (roleId != 0)
            clause = String.format("(%s = ? or %s = 0) and %s = ?", "roleid", "roleid", "message");

        try {
            openDatabase();

            // Both clause forms have exactly two markers, role then message, so one argument array
            // serves both.
            String[] selectionArgs = {String.valueOf(roleId), message};
            String[] columns = {"id", "roleid", "message", "time",
                    seenColumn(roleId), "display", "meantfor"};
            cursor = database.query("notification", columns,
                    clause, selectionArgs, null, null, "time DESC");
            if (cursor != null && cursor.moveToFirst()) {
                notice = new Notice(cursor.getLong(cursor.getColumnIndex("id")), cursor.getInt(cursor.getColumnIndex("roleid")));
                notice.setTitle(cursor.getString(cursor.getColumnIndex("message")));
                notice.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
                notice.setUrl(cursor.getString(cursor.getColumnIndex("meantfor")));
                notice.setPinned(cursor.getInt(cursor.getColumnIndex("display")) == 1);
                // The read flag comes from the caller's own seen column, the same one named in the
                // projection.
                notice.setReadAndNotify(cursor.getInt(cursor.getColumnIndex(seenColumn(roleId))) == 1);
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in findNewNotification #####");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                closeDatabase();
            }
        }

        return notice;
    }

    /**
     * Looks a notification up by its item id, not _id, and returns null if it is absent or the
     * read fails. The role only picks which seen column sets the read flag.
     */
    public Notice getNotification(long id, int roleId) {
        Notice notice = null;
        Cursor cursor = null;
        try {
            openDatabase();

            String whereClause = String.format("%s = ?", "id");
            String[] selectionArgs = {String.valueOf(id)};
            cursor = database.query("notification", null,
                    whereClause, selectionArgs, null, null, "id ASC");
            if (cursor != null && cursor.moveToFirst()) {
                notice = new Notice(cursor.getLong(cursor.getColumnIndex("id")), cursor.getInt(cursor.getColumnIndex("roleid")));
                notice.setTitle(cursor.getString(cursor.getColumnIndex("message")));
                notice.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
                notice.setUrl(cursor.getString(cursor.getColumnIndex("meantfor")));
                notice.setPinned(cursor.getInt(cursor.getColumnIndex("display")) == 1);
                notice.setReadAndNotify(cursor.getInt(cursor.getColumnIndex(seenColumn(roleId))) == 1);
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getNotification #####");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                closeDatabase();
            }
        }

        return notice;
    }

    /**
     * Reads one news row by item id, pdftime included, which getAllNewsBytes does not fetch;
     * returns null when absent.
     */
    public Report getNewsByte(long id) {
        Cursor cursor = null;
        Report report = null;
        SQLiteDatabase db = null;
        try {
            db = openDatabase();

            String selection = String.format("%s=?", "id");
            String[] selectionArgs = {String.valueOf(id)};
            cursor =
                    db.query(
                            "newsbyte",  // The table to query
                            null,            // The columns to return
                            selection,             // The columns for the WHERE clause
                            selectionArgs,         // The values for the WHERE clause
                            null,                  // don't group the rows
                            null,                  // don't filter by row groups
                            "id ASC"               // The sort order
                    );
            if (cursor != null && cursor.moveToFirst()) {
                report = new Report(cursor.getLong(cursor.getColumnIndex("id")), cursor.getInt(cursor.getColumnIndex("roleid")));
                report.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                report.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
                report.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
                report.setWebUrl(cursor.getString(cursor.getColumnIndex("weburl")));
                report.setPdfUrl(cursor.getString(cursor.getColumnIndex("pdfurl")));
                report.setPdfTime(cursor.getLong(cursor.getColumnIndex("pdftime")));
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getNewsByte #####");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                closeDatabase();
            }
        }

        return report;
    }

    /**
     * Finds a role's calendar url in two steps: eventurls maps roleid to urlId, then urltable maps
     * that _id to the url and size. Returns null when the role has no mapping or the url row it
     * points at is not found.
     */
    public EventUrl getEventUrl(int roleId) {
        EventUrl eventUrl = null;
        SQLiteDatabase db = null;
        Cursor eventUrlsCursor = null;
        Cursor urlCursor = null;

        try {
            db = openDatabase();

            String selection = String.format("%s=?", "roleid");
            String[] selectionArgs = {String.valueOf(roleId)};
            eventUrlsCursor = db.query(
                    "eventurls",  // The table to query
                    null,            // The columns to return
                    selection,             // The columns for the WHERE clause
                    selectionArgs,         // The values for the WHERE clause
                    null,                  // don't group the rows
                    null,                  // don't filter by row groups
                    "roleid DESC"               // The sort order
            );
            String urlId = null;
            if (eventUrlsCursor != null && eventUrlsCursor.moveToFirst()) {
                urlId = eventUrlsCursor.getString(eventUrlsCursor.getColumnIndex("urlId"));
            }

            // Without a mapping the second query is skipped and eventUrl stays null.
            if (urlId != null) {
                selection = String.format("%s=?", "_id");
                selectionArgs = new String[]{urlId};
                urlCursor = db.query(
                        "urltable",
                        null,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null
                );

                if (urlCursor != null) {
                    if (urlCursor.moveToFirst()) {
                        eventUrl = new EventUrl();
                        eventUrl.setId(urlCursor.getString(urlCursor.getColumnIndex("_id")));
                        eventUrl.setUrl(urlCursor.getString(urlCursor.getColumnIndex("url")));
                        eventUrl.setSize(urlCursor.getString(urlCursor.getColumnIndex("size")));
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getEventUrl #####");
        } finally {
            if (eventUrlsCursor != null) {
                eventUrlsCursor.close();
            }
            if (urlCursor != null) {
                urlCursor.close();
            }
            if (db != null) {
                closeDatabase();
            }
        }

        return eventUrl;
    }

    /**
     * Looks up the urltable row by its url text and gives back its _id, the value eventurls stores
     * as urlId; null when the url has never been saved.
     */
    public EventUrl getEventUrl(String url) {
        EventUrl eventUrl = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase();

            String selection = String.format("%s=?", "url");
            String[] selectionArgs = {url};
            cursor = db.query(
                    "urltable",  // The table to query
                    null,            // The columns to return
                    selection,             // The columns for the WHERE clause
                    selectionArgs,         // The values for the WHERE clause
                    null,                  // don't group the rows
                    null,                  // don't filter by row groups
                    null               // The sort order
            );
            if (cursor != null && cursor.moveToFirst()) {
                eventUrl = new EventUrl();
                eventUrl.setId(cursor.getString(cursor.getColumnIndex("_id")));
                eventUrl.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                eventUrl.setSize(cursor.getString(cursor.getColumnIndex("size")));
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getEventUrl #####");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                closeDatabase();
            }
        }

        return eventUrl;
    }

    /**
     * Returns the distinct course type ids (tid) used by a role's courses as one comma-joined
     * string, such as 3,8, which getCourseTypes puts into an IN clause. With allCourses, role 0
     * courses count too. When no course matches, group_concat gives null; on an exception the
     * result stays an empty string.
     */
    public String getCourseIds(int roleId, boolean allCourses) {
        String courseTypeIds = "";
        Cursor cursor = null;
        try {
            openDatabase();

            // The role id is formatted in with %d, so it is always a number and needs no bind
            // argument.
            String clause = !allCourses ? "%s = %d" : "(%s = %d or %s = 0)";
            clause = String.format(clause, "roleid", roleId, "roleid");

            String query = String.format("select group_concat(%s, ',') as ids from (select distinct %s from %s where %s)",
                    "tid", "tid", "course", clause);
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                courseTypeIds = cursor.getString(cursor.getColumnIndex("ids"));
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getAllCourses #####");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                closeDatabase();
            }
        }
        return courseTypeIds;
    }

    /**
     * Lists a role's courses sorted by name ignoring case, adding role 0 courses when the setting
     * AddCSCourses_<role> is yes. A type id of -1 means any type and an empty search means any
     * name. Example: role 2, type 5, search bio and the setting off give roleid=? and tid=? and
     * name like ? bound to 2, 5, %bio%.
     */
    public ArrayList<BaseItem> searchCourses(Tag type, int roleId, String search) {
        ArrayList<BaseItem> courses = new ArrayList<>();
        Cursor cursor = null;
        try {
            // getMiscVar runs its own open and close pair before the open below.
            boolean allCourses = getMiscVar(String.format(Locale.getDefault(), "AddCSCourses_%d", roleId)).equals("yes");
            openDatabase();

            String[] columns = {"id", "roleid", "tid", "name"};

            String whereClause = !allCourses ? "%s=?" : "(%s = ? or %s = 0)";
            whereClause = String.format(whereClause, "roleid", "roleid");
            if (type.getId() != -1) {
                whereClause += String.format(" and %s=?", "tid");
            }

            if (!search.isEmpty()) {
                whereClause += " and name like ?";
            }

            // The arguments must follow the clause: role first, then the type when one was added,
            // then the search pattern appended last.
            String[] selectionArgs;
            if (type.getId() == -1) {
                selectionArgs = new String[]{String.valueOf(roleId)};
            } else {
                selectionArgs = new String[]{String.valueOf(roleId), String.valueOf(type.getId())};
            }
            if (!search.isEmpty()) {
                selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
                selectionArgs[selectionArgs.length - 1] = "%" + search + "%";
            }
            cursor = database.query("course", columns,
                    whereClause, selectionArgs, null, null, "name COLLATE NOCASE ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Course course = new Course(cursor.getLong(cursor.getColumnIndex("id")), cursor.getInt(cursor.getColumnIndex("roleid")));
                    course.setName(cursor.getString(cursor.getColumnIndex("name")));
                    course.setTypeId(cursor.getInt(cursor.getColumnIndex("tid")));
                    courses.add(course);
                }
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getAllCourses #####");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                closeDatabase();
            }
        }
        return courses;
    }

    /**
     * An open followed by a close. When no other caller holds the database, getWritableDatabase
     * runs onCreate or onUpgrade as needed and the handle is closed again.
     */
    public void refreshDatabase() {
        openDatabase();
        closeDatabase();
    }

    public void notifyRss(int status, String message) {
        if (rssListener != null) {
            rssListener.onChanged(status, message);
        }
    }

    /**
     * Passes the request type through unchanged with the status and message.
     */
    public void notifyNotification(int status, String message, ApiResult.Announcement requestType) {
        if (notificationListener != null) {
            notificationListener.onChanged(status, message, requestType);
        }
    }

    public void setNewsListener(NewsListener newsListener) {
        this.newsListener = newsListener;
    }

    public void setStaffListener(StaffListener staffListener) {
        this.staffListener = staffListener;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setBrochureListener(BrochureListener brochureListener) {
        this.brochureListener = brochureListener;
    }

    public void setRssListener(RssListener rssListener) {
        this.rssListener = rssListener;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public void setCourseListener(CourseListener courseListener) {
        this.courseListener = courseListener;
    }

    /**
     * Only onItemChanged is called here, with the request type alone.
     */
    public void notifyNotificationItem(ApiResult.Announcement requestType) {
        if (notificationListener != null) {
            notificationListener.onItemChanged(requestType);
        }
    }

    /**
     * The brochure's own id is cast to int, stored as roleid and used as the update key, which
     * getBrochure and deleteBrochure look up by, so this method keeps one row per key. pdftime
     * gets the brochure timestamp, and getBrochure reads it back into the same field.
     */
    public boolean saveBrochure(Announcement brochure, int roleId) {
        try {
            openDatabase();

            ContentValues cv = new ContentValues();
            cv.put("roleid", (int) brochure.getId());
            cv.put("intro", brochure.getIntro());
            cv.put("pdfurl", brochure.getPdfUrl());
            cv.put("pdftime", brochure.getTimestamp());

            String whereClause = String.format("%s=?", "roleid");
            String[] whereArgs = {String.valueOf(brochure.getId())};

            return updateOrInsert("brochure", cv, whereClause, whereArgs);
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in saveBrochure #####");
        } finally {
            if (database != null) {
                closeDatabase();
            }
        }
        return false;
    }

    /**
     * Upserts by item id. The notice's url is stored in meantfor, which getAllNotifications and
     * getUnseenNotificationCount search for the role number plus one, and its type becomes roleid.
     */
    public boolean saveNotification(Notice notice, int roleId) {
        try {
            openDatabase();

            ContentValues cv = new ContentValues();
            cv.put("id", notice.getId());
            cv.put("message", notice.getTitle());
            cv.put("time", notice.getTimestamp());
            cv.put("meantfor", notice.getUrl());
            cv.put("display", notice.isPinned() ? 1 : 0);
            cv.put("roleid", notice.getType());

            String whereClause = String.format("%s=?", "id");
            String[] whereArgs = {String.valueOf(notice.getId())};

            return updateOrInsert("notification", cv, whereClause, whereArgs);
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in saveNotifications #####");
        } finally {
            if (database != null) {
                closeDatabase();
            }
        }
        return false;
    }

    /**
     * Upserts a course by item id, with getType supplying roleid.
     */
    public boolean saveCourse(Course course) {
        try {
            openDatabase();

            ContentValues cv = new ContentValues();
            cv.put("id", course.getId());
            cv.put("name", course.getName());
            // A type id of -1 leaves tid out of the values. An update then keeps the stored tid, and
            // an insert leaves it null.
            if (course.getTypeId() != -1) cv.put("tid", course.getTypeId());
            cv.put("roleid", course.getType());

            String description = course.getDescription();
            // An empty description is not written, so an update keeps the previously stored desc.
            if (description != null && !description.isEmpty()) {
                cv.put("desc", description);
            }

            String whereClause = String.format("%s=?", "id");
            String[] whereArgs = {String.valueOf(course.getId())};

            return updateOrInsert("course", cv, whereClause, whereArgs);
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in saveCourse #####");
        } finally {
            if (database != null) {
                closeDatabase();
            }
        }
        return false;
    }

    /**
     * Course types carry no role. getCourseTypes narrows them later to the tids that a role's
     * courses use.
     */
    public boolean saveCourseType(Tag courseType) {
        try {
            openDatabase();

            ContentValues cv = new ContentValues();
            cv.put("id", courseType.getId());
            cv.put("name", courseType.getLabel());

            String whereClause = String.format("%s=?", "id");
            String[] whereArgs = {String.valueOf(courseType.getId())};

            return updateOrInsert("coursetype", cv, whereClause, whereArgs);
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in saveCourseType #####");
        } finally {
            if (database != null) {
                closeDatabase();
            }
        }

        return false;
    }

    /**
     * Upserts a news item by item id; the result stays false if building the values throws.
     */
    public boolean saveNewsByte(Report news) {
        boolean succeeded = false;
        try {
            openDatabase();

            // Column mapping must stay in step with getNewsByte and getAllNewsBytes.
            ContentValues cv = new ContentValues();
            cv.put("id", news.getId());
            cv.put("title", news.getTitle());
            cv.put("intro", news.getIntro());
            cv.put("time", news.getTimestamp());
            cv.put("weburl", news.getWebUrl());
            cv.put("pdfurl", news.getPdfUrl());
            cv.put("pdftime", news.getPdfTime());
            cv.put("roleid", news.getType());

            String whereClause = String.format("%s=?", "id");
            String[] whereArgs = {String.valueOf(news.getId())};

            succeeded = updateOrInsert("newsbyte", cv, whereClause, whereArgs);
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in saveNewsByte #####");
        } finally {
            if (database != null) {
                closeDatabase();
            }
        }
        return succeeded;
    }

    /**
     * Stores a feed entry keyed by its url in the id column. Location goes to description and date
     * to link, the columns getRssEvents reads back into those fields. A null event writes nothing
     * and returns false, and any exception is swallowed and also gives false.
     */
    public boolean saveRssEvent(Event event, String urlId) {
        boolean succeeded = false;
        if (event != null) {
            // Opened outside the try, so the close in the finally block pairs with it even when
            // building the values throws.
            openDatabase();
            ContentValues cv = new ContentValues();
            try {
                cv.put("id", event.getUrl());
                cv.put("title", event.getTitle());
                cv.put("description", event.getLocation());
                cv.put("link", event.getDate());
                cv.put("urlId", urlId);

                String whereClause = String.format("%s=?", "id");
                String[] whereArgs = {String.valueOf(event.getUrl())};

                succeeded = updateOrInsert("rssevents", cv, whereClause, whereArgs);
            } catch (Exception e) {
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        return succeeded;
    }

    /**
     * Upserts a staff member by item id. The profile is written only when it is non-empty, so
     * saving a member without one keeps the stored profile. getStaff reads the profile;
     * getAllStaffs does not.
     */
    public boolean saveStaff(StaffMember staffMember) {
        try {
            openDatabase();

            ContentValues cv = new ContentValues();
            cv.put("id", staffMember.getId());
            cv.put("title", staffMember.getName());
            cv.put("hq", staffMember.getHq());
            cv.put("email", staffMember.getEmail());
            cv.put("pic", staffMember.getPictureUrl());
            cv.put("time", staffMember.getTimestamp());
            cv.put("roleid", staffMember.getRoleId());

            String profile = staffMember.getProfile();
            if (profile != null && !profile.isEmpty()) {
                cv.put("profile", profile);
            }

            String whereClause = String.format("%s=?", "id");
            String[] whereArgs = {String.valueOf(staffMember.getId())};

            return updateOrInsert("staff", cv, whereClause, whereArgs);
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in saveStaff #####");
        } finally {
            if (database != null) {
                closeDatabase();
            }
        }
        return false;
    }

    /**
     * Stores the season text in miscellaneous under the key Season - <role>, for example Season -
     * 2, with roleid set to that role. Locale.US formats the number with ASCII digits so the key
     * matches the one getSeason builds.
     */
    public boolean saveSeason(String season, int roleId) {
        try {
            openDatabase();

            ContentValues cv = new ContentValues();
            cv.put("key", String.format(Locale.US, "Season - %d", roleId));
            cv.put("value", season);
            cv.put("time", 0);
            cv.put("roleid", roleId);

            String whereClause = String.format("%s=?", "key");
            String[] whereArgs = {String.format(Locale.US, "Season - %d", roleId)};

            return updateOrInsert("miscellaneous", cv, whereClause, whereArgs);
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in saveSeason #####");
        } finally {
            if (database != null) {
                closeDatabase();
            }
        }
        return false;
    }

    /**
     * Records a role's calendar url in one transaction: it upserts the urltable row by url text,
     * reads back its _id, then points the role's eventurls row at it, replacing any url the role
     * had before. A size of 0 or less is left out, so an update keeps the stored size and an
     * insert takes the column default '0'. The result reflects the last write performed.
     */
    public boolean saveEventUrl(String url, int roleId, long size) {

        long result = -1;
        openDatabase();
        database.beginTransaction();
        Cursor urlCursor = null;

        try {
            ContentValues cv = new ContentValues();
            cv.put("url", url);
            if (size > 0)
                cv.put("size", size);

            String table = "urltable";
            String whereClause = String.format("%s=?", "url");
            String[] whereArgs = {url};

            result = database.update(table, cv, whereClause, whereArgs);
            if (result <= 0) {
                result = database.insertOrThrow(table, null, cv);
            }

            // The row is queried again by url because update does not return the _id; this works
            // for both the update and the insert path.
            urlCursor = database.query(
                    "urltable",  // The table to query
                    null,            // The columns to return
                    whereClause,             // The columns for the WHERE clause
                    whereArgs,         // The values for the WHERE clause
                    null,                  // don't group the rows
                    null,                  // don't filter by row groups
                    null               // The sort order
            );

            String urlId = null;
            if (urlCursor != null) {
                if (urlCursor.getCount() > 0) {
                    if (urlCursor.moveToFirst()) {
                        urlId = urlCursor.getString(urlCursor.getColumnIndex("_id"));
                    }
                }
            }

            if (urlId != null) {
                ContentValues eventUrlValues = new ContentValues();
                eventUrlValues.put("roleid", roleId);
                eventUrlValues.put("urlId", urlId);

                String roleWhereClause = String.format("%s=?", "roleid");
                String[] roleWhereArgs = {String.valueOf(roleId)};

                // Updating by roleid alone keeps one mapping per role. The old url row, if no
                // other role points at it, is what cleanUpEvents later removes.
                result = database.update("eventurls", eventUrlValues, roleWhereClause, roleWhereArgs);
                if (result <= 0) {
                    result = database.insertOrThrow("eventurls", null, eventUrlValues);
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("CacheController", "### Exception ### urltable");
            result = -1;
        } finally {
            database.endTransaction();

            if (urlCursor != null) {
                urlCursor.close();
            }
            closeDatabase();
        }

        return result >= 0;
    }

    /**
     * Stores a key-value setting with roleid 0 and time 0, upserting on the key, so each key keeps
     * a single row through this method. Flags such as AddCSNews_<role> are later read with
     * getMiscVar and compared with yes.
     */
    public boolean saveMiscVar(String key, String value) {
        try {
            openDatabase();

            ContentValues cv = new ContentValues();
            cv.put("key", key);
            cv.put("value", value);
            cv.put("time", 0);
            cv.put("roleid", 0);

            String whereClause = String.format("%s=?", "key");
            String[] whereArgs = {key};

            return updateOrInsert("miscellaneous", cv, whereClause, whereArgs);
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in saveMiscVar #####");
        } finally {
            if (database != null) {
                closeDatabase();
            }
        }
        return false;
    }

    /**
     * Writes event rows into eventdata as one batch, keyed by the Contact's name as the event id.
     * Title goes to title, department to startTime, office to endTime, active to allday and phone
     * to content, the same mapping getEventData reads back. An empty list returns false.
     */
    public boolean saveOccurrences(ArrayList<Contact> occurrences, final String urlId) {
        boolean succeeded = false;
        try {
            openDatabase();

            ArrayList<ContentValues> cvList = new ArrayList<>();
            ArrayList<String[]> args = new ArrayList<>();

            for (Contact occurrence : occurrences) {
                ContentValues cv = new ContentValues();
                cv.put("id", occurrence.getName());
                cv.put("urlId", urlId);
                cv.put("title", occurrence.getTitle());
                cv.put("startTime", occurrence.getDepartment());
                cv.put("endTime", occurrence.getOffice());
                cv.put("allday", occurrence.isActive() ? 1 : 0);
                cv.put("content", occurrence.getPhone());
                cvList.add(cv);

                // Each where argument is built in the same pass as its values, so the two lists
                // stay index-aligned for updateOrInsertAll.
                String[] whereArgs = {occurrence.getName()};
                args.add(whereArgs);
            }

            succeeded = updateOrInsertAll("eventdata", cvList, String.format("%s=?", "id"), args);
        } catch (Exception ex) {
            succeeded = false;
        } finally {
            if (database != null) {
                closeDatabase();
            }
        }
        return succeeded;
    }

    /**
     * Synchronized together with closeDatabase, so the count change and the handle assignment
     * happen as one step. The returned handle is the same object as the database field.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            // Opening new database
            database = this.getWritableDatabase();
        }
        return database;
    }

    /**
     * Reads the full staff row by item id, profile included; returns null when absent.
     */
    public StaffMember getStaff(long staffId) {
        StaffMember staffMember = null;
        Cursor c = null;
        try {
            openDatabase();

            String whereClause = String.format("%s=?", "id");
            String[] selectArgs = {String.valueOf(staffId)};
            c = database.query("staff", null,
                    whereClause, selectArgs, null, null, "id ASC");
            if (c != null && c.moveToFirst()) {
                staffMember = new StaffMember(c.getLong(c.getColumnIndex("id")),
                        c.getInt(c.getColumnIndex("roleid")));

                staffMember.setName(c.getString(c.getColumnIndex("title")));
                staffMember.setPictureUrl(c.getString(c.getColumnIndex("pic")));
                staffMember.setHq(c.getString(c.getColumnIndex("hq")));
                staffMember.setEmail(c.getString(c.getColumnIndex("email")));
                staffMember.setTimestamp(c.getLong(c.getColumnIndex("time")));
                staffMember.setProfile(c.getString(c.getColumnIndex("profile")));
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getStaff #####");
        } finally {
            if (c != null)
                c.close();
            if (database != null) {
                closeDatabase();
            }
        }
        return staffMember;
    }

    /**
     * When AddCSCourses_<role> is yes, the role's own season is ignored and the role 0 season key
     * is read instead, matching the course lists that then include role 0 courses. Returns null
     * when no season is stored.
     */
    public String getSeason(int roleId) {
        String season = null;
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = openDatabase();

            // getMiscVar opens again while this method holds the database, so the count goes to 2
            // and back to 1, and the handle stays open because only the final close reaches zero.
            if (getMiscVar(String.format(Locale.getDefault(), "AddCSCourses_%d", roleId)).equals("yes"))
                roleId = 0;

            String whereClause = String.format("%s=?", "key");
            String[] selectArgs = {String.format(Locale.US, "Season - %d", roleId)};
            c = db.query("miscellaneous", null,
                    whereClause, selectArgs, null, null, "roleid DESC");

            if (c != null && c.moveToFirst()) {
                season = c.getString(c.getColumnIndex("value"));
            }

        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getSeason #####");
        } finally {
            if (c != null) {
                c.close();
            }

            if (db != null) {
                closeDatabase();
            }
        }

        return season;
    }

    /**
     * Returns an empty string, not null, when the key is missing or the read fails, so callers can
     * call equals on the result. With several rows under one key, roleid DESC makes the highest
     * role's value win.
     */
    public String getMiscVar(String key) {
        String value = "";
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = openDatabase();

            String selection = String.format("%s=?", "key");
            String[] selectionArgs = {key};
            cursor =
                    db.query(
                            "miscellaneous",  // The table to query
                            null,            // The columns to return
                            selection,             // The columns for the WHERE clause
                            selectionArgs,         // The values for the WHERE clause
                            null,                  // don't group the rows
                            null,                  // don't filter by row groups
                            "roleid DESC"               // The sort order
                    );

            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getMiscVar #####");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                closeDatabase();
            }
        }

        return value;
    }

    /**
     * Lists a role's news newest first, ties going to the higher id, and adds role 0 items when
     * AddCSNews_<role> is yes. Example: role 3 with the flag set gives roleid = ? or (roleid = 0)
     * bound to 3.
     */
    public ArrayList<BaseItem> getAllNewsBytes(int roleId, String limit) {

        ArrayList<BaseItem> arrayList = new ArrayList<>();
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            String key = String.format(Locale.getDefault(), "AddCSNews_%d", roleId);
            boolean showAll = getMiscVar(key).equals("yes");

            db = openDatabase();

            String[] projection = {"id", "roleid", "title",
                    "intro", "time", "pdfurl", "weburl"};

            String whereClause = String.format("%s = ?", "roleid");

            if (showAll) {
                whereClause += String.format(" or (%s = 0)", "roleid");
            }

            String[] whereArgs = {String.valueOf(roleId)};

            String sortOrder = "time DESC, id DESC";

            // limit is passed as the SQL LIMIT text; null returns all rows. pdftime is not
            // projected, so the pdf time is left unset here.
            c = db.query(
                    "newsbyte",  // The table to query
                    projection,            // The columns to return
                    whereClause,             // The columns for the WHERE clause
                    whereArgs,         // The values for the WHERE clause
                    null,                  // don't group the rows
                    null,                  // don't filter by row groups
                    sortOrder,               // The sort order
                    limit                  // The row limit
            );

            if (c != null) {
                while (c.moveToNext()) {
                    Report newsByte = new Report(c.getLong(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("roleid")));
                    newsByte.setTitle(c.getString(c.getColumnIndex("title")));
                    newsByte.setIntro(c.getString(c.getColumnIndex("intro")));
                    newsByte.setTimestamp(c.getLong(c.getColumnIndex("time")));
                    newsByte.setPdfUrl(c.getString(c.getColumnIndex("pdfurl")));
                    newsByte.setWebUrl(c.getString(c.getColumnIndex("weburl")));
                    arrayList.add(newsByte);
                }
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getAllNewsByte #####");
        } finally {
            if (c != null) {
                c.close();
            }

            if (db != null) {
                closeDatabase();
            }
        }

        return arrayList;
    }

    /**
     * Sets the caller's seen column to 1. A null notice leaves selection and arguments null, which
     * updates every notification row and marks all of them seen for that role. Returns true only
     * if at least one row changed.
     */
    public boolean markNotificationSeen(Notice notice, int roleId) {
        boolean updated = false;
        try {
            openDatabase();
            ContentValues cv = new ContentValues();
            cv.put(seenColumn(roleId), 1);

            String selection = null;
            String[] selectionArgs = null;

            if (notice != null) {
                selection = String.format("%s=?", "id");
                selectionArgs = new String[]{String.valueOf(notice.getId())};
            }

            database.beginTransaction();
            long rowsUpdated = database.update("notification", cv, selection, selectionArgs);
            database.setTransactionSuccessful();
            if (rowsUpdated > 0)
                updated = true;
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in saveNotifications #####");
        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }

        return updated;
    }

    /**
     * Upserts a feed entry by url into the same rssevents row that saveRssEvent uses, but fills
     * the detail columns: description to startTime, summary to endTime, featured to allday and
     * host to content, which getRssEvent reads back into those fields. Exceptions are swallowed
     * and give false.
     */
    public boolean updateRssEvent(Event event, String urlId) {
        boolean succeeded = false;
        try {
            openDatabase();

            ContentValues cv = new ContentValues();
            cv.put("id", event.getUrl());
            cv.put("urlId", urlId);
            cv.put("title", event.getTitle());
            cv.put("startTime", event.getDescription());
            cv.put("endTime", event.getSummary());
            cv.put("allday", event.isFeatured() ? 1 : 0);
            cv.put("content", event.getHost());

            String whereClause = String.format("%s=?", "id");
            String[] whereArgs = {event.getUrl()};

            succeeded = updateOrInsert("rssevents", cv, whereClause, whereArgs);
        } catch (Exception ex) {
        } finally {
            if (database != null) {
                closeDatabase();
            }
        }

        return succeeded;
    }

    /**
     * Removes the role's staff rows whose ids are not in idsToKeep and deletes the files named by
     * their pic urls from the app's Pictures folder.
     */
    public boolean deleteStaffPictures(String idsToKeep, int roleId) {
        return deleteItemsFromTable(idsToKeep, roleId, "staff", "pic", Environment.DIRECTORY_PICTURES);
    }

    /**
     * Prunes one feed's eventdata rows whose event ids are not in ids, leaving other feeds alone.
     * Example: ids a,b and feed 7 run id not in (?,?) and urlId=? with a, b, 7. Returns true when
     * the delete ran, even if nothing matched.
     */
    public boolean deleteEventData(String ids, final String urlId) {

        boolean succeeded = false;
        try {
            openDatabase();
            database.beginTransaction();

            succeeded = true;
            String[] idArgs = parseIdList(ids);
            String whereClause = String.format("%s not in (%s) and %s=?",
                    "id", placeholders(idArgs.length),
                    "urlId");
            String[] whereArgs = Arrays.copyOf(idArgs, idArgs.length + 1);
            whereArgs[idArgs.length] = urlId + "";
            database.delete("eventdata", whereClause, whereArgs);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("CacheController", "###### Exception in deleteEvents #####");
            succeeded = false;
        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }

        return succeeded;
    }

    /**
     * Adds rows to occurrencesdata with the same field mapping as saveOccurrences but never
     * updates, so the same data inserted twice is stored twice; deleteOccurrences removes a feed's
     * rows. All rows commit together or none do, and an empty list returns false.
     */
    public boolean insertOccurrences(ArrayList<Contact> occurrences, String urlId) {
        long inserted = -1;
        try {
            openDatabase();
            database.beginTransaction();

            for (Contact occurrence : occurrences) {
                ContentValues cv = new ContentValues();
                cv.put("id", occurrence.getName());
                cv.put("urlId", urlId);
                cv.put("title", occurrence.getTitle());
                cv.put("startTime", occurrence.getDepartment());
                cv.put("endTime", occurrence.getOffice());
                cv.put("allday", occurrence.isActive() ? 1 : 0);
                cv.put("content", occurrence.getPhone());
                inserted = database.insertOrThrow("occurrencesdata", null, cv);
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            inserted = -1;
        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }

        return inserted >= 0;
    }

    /**
     * Reads one course by item id with its description, which searchCourses does not fetch;
     * returns null when absent.
     */
    public Course getCourse(long id) {
        Course course = null;
        Cursor cursor = null;
        try {
            openDatabase();

            String whereClause = String.format("%s=?", "id");
            String[] selectionArgs = {String.valueOf(id)};
            cursor = database.query("course", null, whereClause, selectionArgs, null, null,
                    "id ASC");
            if (cursor != null && cursor.moveToFirst()) {
                course = new Course(cursor.getLong(cursor.getColumnIndex("id")), cursor.getInt(cursor.getColumnIndex("roleid")));
                course.setName(cursor.getString(cursor.getColumnIndex("name")));
                course.setTypeId(cursor.getInt(cursor.getColumnIndex("tid")));
                course.setDescription(cursor.getString(cursor.getColumnIndex("desc")));
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getCourse #####");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                closeDatabase();
            }
        }
        return course;
    }

    /**
     * Returns only the course types used by the role's courses, sorted by name, each Tag carrying
     * the caller's role id because types have no role column. The id list is placed in the clause
     * as text, not bound; when no course matches it is null, and IN (null) selects nothing.
     */
    public ArrayList<Tag> getCourseTypes(int roleId) {
        ArrayList<Tag> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            boolean allCourses = getMiscVar(String.format(Locale.getDefault(), "AddCSCourses_%d", roleId)).equals("yes");
            // Both helper calls open and close on their own before this method opens.
            String courseTypeIds = getCourseIds(roleId, allCourses);
            openDatabase();

            String[] projection = {"id", "name"};

            // Only the course types used by this role's courses
            String selection = String.format("%s IN (%s)", "id", courseTypeIds);

            // How you want the results sorted in the resulting Cursor
            String sortOrder = "name ASC";

            cursor = database.query(
                    "coursetype",  // The table to query
                    projection,            // The columns to return
                    selection,             // The columns for the WHERE clause
                    null,         // The values for the WHERE clause
                    null,                  // don't group the rows
                    null,                  // don't filter by row groups
                    sortOrder               // The sort order
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Tag courseType = new Tag(cursor.getLong(cursor.getColumnIndex("id")), roleId);
                    courseType.setLabel(cursor.getString(cursor.getColumnIndex("name")));
                    arrayList.add(courseType);
                }
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getAllCourseTypes #####");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (database != null) {
                closeDatabase();
            }
        }

        return arrayList;
    }

    /**
     * Lists the eventdata and occurrencesdata rows of one feed that overlap a day given as
     * yyyy-MM-dd. Times are stored as yyyy-MM-dd HH:mm:ss text, so plain string comparison orders
     * them. A row overlaps day D when it starts at or before D 23:59:59 and ends after D 00:00:00,
     * so an event ending exactly at D 00:00:00 is left out.
     */
    public ArrayList<BaseItem> getEventOccurrences(final String date, String urlId) {

        ArrayList<BaseItem> arrayList = new ArrayList<>();
        Cursor c = null;
        SQLiteDatabase db = null;
        try {

            db = openDatabase();

            String dayEnd = date + " 23:59:59";
            String dayStart = date + " 00:00:00";

            // FromOccurrence tags each row with its source table, 0 for eventdata and 1 for
            // occurrencesdata, so the Contact records which table its _id belongs to.
            String eventQuery = String.format(Locale.US, "SELECT *, 0 AS FromOccurrence FROM %s WHERE %s = ? AND %s <= ? AND %s > ?",
                    "eventdata",
                    "urlId",
                    "startTime", "endTime");

            String occurrenceQuery = String.format(Locale.US, "SELECT *, 1 AS FromOccurrence FROM %s WHERE %s = ? AND %s <= ? AND %s > ?",
                    "occurrencesdata",
                    "urlId",
                    "startTime", "endTime");


            String query = String.format(Locale.US, "%s UNION %s ORDER BY %s",
                    eventQuery,
                    occurrenceQuery,
                    "startTime ASC");

            // The six arguments follow the markers in order: urlId, day end and day start for the
            // first select, then the same three for the second.
            c = db.rawQuery(query, new String[]{urlId, dayEnd, dayStart,
                    urlId, dayEnd, dayStart});

            if (c != null) {
                while (c.moveToNext()) {
                    boolean fromOccurrence = c.getInt(c.getColumnIndex("FromOccurrence")) == 1;
                    Contact event = new Contact(c.getLong(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("urlId")), c.getString(c.getColumnIndex("id")), fromOccurrence);

                    event.setTitle(c.getString(c.getColumnIndex("title")));
                    event.setDepartment(c.getString(c.getColumnIndex("startTime")));
                    event.setOffice(c.getString(c.getColumnIndex("endTime")));
                    event.setActive(c.getInt(c.getColumnIndex("allday")) == 1);
                    // All-day events start at midnight of the requested day, so a multi-day
                    // all-day event shows at 00:00:00 on each day it covers.
                    if (event.isActive()) {
                        event.setDepartment(date + " 00:00:00");
                    }
                    arrayList.add(event);
                }
            }
        } catch (Exception exception) {
            Log.e("Exception", exception.toString());
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                closeDatabase();
            }
        }
        // The first ten characters, the date part, are replaced with the requested day, so only
        // the time of day counts: a timed event that began the day before at 22:00 sorts after a
        // 09:00 event of this day. Equal start texts fall back to title order ignoring case.
        Collections.sort(arrayList, new Comparator<BaseItem>() {
            @Override
            public int compare(BaseItem item1, BaseItem item2) {
                Contact event1 = (Contact) item1;
                String start1 = event1.getDepartment();
                if (start1 != null)
                    start1 = date + start1.substring(10);
                Contact event2 = (Contact) item2;
                String start2 = event2.getDepartment();
                if (start2 != null)
                    start2 = date + start2.substring(10);
                if (start1.equalsIgnoreCase(start2)) {
                    return event1.getTitle().compareToIgnoreCase(event2.getTitle());
                } else {
                    return start1.compareToIgnoreCase(start2);
                }
            }
        });
        return arrayList;
    }

    /**
     * Must be called once per openDatabase. The shared handle is closed only when the last holder
     * releases it, so earlier closes leave it usable for other callers.
     */
    public synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            // Closing database
            database.close();
        }
    }

    public void notifyBrochure(int status, String message) {
        if (brochureListener != null) {
            brochureListener.onChanged(status, message);
        }
    }

    /**
     * Removes every occurrencesdata row of one feed; returns true whenever the delete ran.
     */
    public boolean deleteOccurrences(String urlId) {
        boolean succeeded = false;
        try {
            openDatabase();
            database.beginTransaction();

            succeeded = true;
            String whereClause = String.format("%s=?", "urlId");
            database.delete("occurrencesdata", whereClause, new String[]{urlId});

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("CacheController", "###### Exception in deleteEvents #####");
            succeeded = false;
        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }

        return succeeded;
    }

    /**
     * Removes the role's news rows not in idsToKeep and deletes their pdf files from the app's
     * Downloads folder.
     */
    public boolean deleteNewsPdfs(String idsToKeep, int roleId) {
        return deleteItemsFromTable(idsToKeep, roleId, "newsbyte", "pdfurl", Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Courses name no files, so only the rows are pruned, through deleteIdReferences.
     */
    public boolean deleteCourses(String ids, int roleId) {
        return deleteIdReferences("course", ids, roleId);
    }

    /**
     * Gets count of unseen notifications meant for a role
     *
     * @return count, or -1 if it could not be read
     */
    public int getUnseenNotificationCount(int roleId) {
        Cursor c = null;

        // Role numbers in meantfor are one higher than roleId: role 2 counts rows whose seen_a is
        // 0 and whose meantfor contains 3. The number is built into the text, not bound, and as a
        // substring match 3 also matches a meantfor such as 13.
        String notificationQuery = "meantfor like '%" + (roleId + 1) + "%'";
        String query = String.format("SELECT COUNT (*) FROM %s WHERE %s=0 and %s",
                "notification", seenColumn(roleId), notificationQuery);

        int count = -1;
        try {
            openDatabase();
            c = database.rawQuery(query, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                count = c.getInt(0);
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getUnseenNotificationCount #####");
        } finally {
            if (c != null) {
                c.close();
            }
            if (database != null) {
                closeDatabase();
            }
        }

        return count;
    }

    public void notifyCourse(int status, String message) {
        if (courseListener != null) {
            courseListener.onChanged(status, message);
        }
    }

    public void notifyCourseRefreshed() {
        if (courseListener != null) {
            courseListener.onRefreshed();
        }
    }

    /**
     * Reads one eventdata row by its _id, not the event id text, and marks the Contact as not
     * coming from occurrencesdata.
     */
    public Contact getEventData(final long id) {

        Cursor cursor = null;
        Contact event = null;
        SQLiteDatabase db = null;
        try {
            db = openDatabase();

            String selection = String.format("%s=?", "_id");
            String[] selectionArgs = {String.valueOf(id)};

            cursor =
                    db.query(
                            "eventdata",  // The table to query
                            null,            // The columns to return
                            selection,             // The columns for the WHERE clause
                            selectionArgs,         // The values for the WHERE clause
                            null,                  // don't group the rows
                            null,                  // don't filter by row groups
                            "_id DESC"               // The sort order
                    );

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        event = new Contact(cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("urlId")),
                                cursor.getString(cursor.getColumnIndex("id")), false);
                        event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        event.setDepartment(cursor.getString(cursor.getColumnIndex("startTime")));
                        event.setOffice(cursor.getString(cursor.getColumnIndex("endTime")));
                        event.setActive(cursor.getInt(cursor.getColumnIndex("allday")) == 1);
                        event.setPhone(cursor.getString(cursor.getColumnIndex("content")));
                    }
                }
            }
        } catch (Exception exception) {
            Log.e("Exception", exception.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                closeDatabase();
            }
        }
        return event;
    }

    /**
     * Lists every row of one feed from eventdata and occurrencesdata. An event spanning several
     * calendar days becomes one Contact per day, each with its start moved forward a day at a time
     * at the same time of day and its end set equal to that start. The list is then sorted by
     * start text and title.
     */
    public ArrayList<BaseItem> getEventsByUrl(String urlId) {

        ArrayList<BaseItem> arrayList = new ArrayList<>();
        Cursor c = null;
        SQLiteDatabase db = null;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        try {

            db = openDatabase();

            String query = String.format(Locale.US,
                    "SELECT *, 0 AS FromOccurrence FROM %s WHERE %s = ? UNION SELECT *, 1 AS FromOccurrence FROM %s WHERE %s = ? ORDER BY %s",
                    "eventdata",
                    "urlId",
                    "occurrencesdata",
                    "urlId",
                    "startTime ASC");

            c = db.rawQuery(query, new String[]{urlId, urlId});

            if (c != null) {
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndex("_id"));
                    String rowUrlId = c.getString(c.getColumnIndex("urlId"));
                    String eventUid = c.getString(c.getColumnIndex("id"));
                    String title = c.getString(c.getColumnIndex("title"));
                    String startDate = c.getString(c.getColumnIndex("startTime"));
                    String endDate = c.getString(c.getColumnIndex("endTime"));
                    boolean allDay = c.getInt(c.getColumnIndex("allday")) == 1;
                    boolean fromOccurrence = c.getInt(c.getColumnIndex("FromOccurrence")) == 1;
                    String date = startDate;
                    String endTime = endDate;

                    // A start that fails to parse throws to the outer catch, which stops reading
                    // and returns the rows collected so far.
                    Date start = sdf.parse(startDate);
                    long days = 0;
                    try {
                        Date end = sdf.parse(endDate);

                        calendar.setTime(end);

                        // For a timed event one second is taken off the end, so an end at midnight
                        // does not count the next day. Example: D 22:00:00 to D+1 02:00:00 becomes
                        // D+1 01:59:59, one day between, plus one for the start day, giving 2
                        // entries; D 09:00:00 to D 10:00:00 gives 0 + 1 = 1 entry.
                        if (!allDay) {
                            calendar.add(Calendar.SECOND, -1);
                        }

                        // All-day events skip both adjustments: D 00:00:00 to D+2 00:00:00 gives 2
                        // days and so 2 entries, while D to D+1 gives 1 and stays a single entry.
                        days = daysBetween(start, calendar.getTime());
                        if (!allDay) {
                            days = days + 1;
                        }
                    } catch (Exception e) {
                    }

                    // Events spanning several days get one entry per day
                    if (days > 1) {
                        for (int i = 0; i < days; i++) {
                            calendar.setTime(start);
                            calendar.add(Calendar.DAY_OF_MONTH, i);

                            date = sdf.format(calendar.getTime());
                            endTime = date;

                            Contact event = new Contact(id, rowUrlId, eventUid, title, date, endTime, allDay, fromOccurrence);

                            arrayList.add(event);
                        }
                    } else {
                        // Single-day rows, and rows whose end failed to parse so that days stayed
                        // 0, keep their stored start and end.
                        Contact event = new Contact(id, rowUrlId, eventUid, title, date, endTime, allDay, fromOccurrence);
                        arrayList.add(event);
                    }
                }
            }
        } catch (Exception exception) {
            Log.e("Exception", exception.toString());
        } finally {
            if (c != null) {
                c.close();
            }

            if (db != null) {
                closeDatabase();
            }
        }

        // The full date and time text is compared, unlike in getEventOccurrences, so entries sort
        // in date order across days.
        Collections.sort(arrayList, new Comparator<BaseItem>() {
            @Override
            public int compare(BaseItem item1, BaseItem item2) {
                Contact event1 = (Contact) item1;
                String start1 = event1.getDepartment();
                Contact event2 = (Contact) item2;
                String start2 = event2.getDepartment();
                if (start1.equalsIgnoreCase(start2)) {
                    return event1.getTitle().compareToIgnoreCase(event2.getTitle());
                } else {
                    return start1.compareToIgnoreCase(start2);
                }
            }
        });

        return arrayList;
    }

    public void notifyRssRefreshed() {
        if (rssListener != null) {
            rssListener.onRefreshed();
        }
    }

    /**
     * Prunes one feed's rssevents rows whose url ids are not in idsToKeep, matching the feed on
     * its urlId text; returns true whenever the delete ran.
     */
    public boolean deleteRssEvents(String idsToKeep, String urlId) {

        boolean succeeded = false;
        try {
            openDatabase();
            database.beginTransaction();

            succeeded = true;
            String[] idArgs = parseIdList(idsToKeep);
            String whereClause = String.format("%s not in (%s) and %s=?", "id", placeholders(idArgs.length), "urlId");
            String[] whereArgs = Arrays.copyOf(idArgs, idArgs.length + 1);
            whereArgs[idArgs.length] = urlId;
            database.delete("rssevents", whereClause, whereArgs);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("CacheController", "###### Exception in deleteEvents #####");
            succeeded = false;
        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }

        return succeeded;
    }

    /**
     * Reads one occurrencesdata row by _id and marks the Contact as coming from that table, the
     * counterpart of getEventData.
     */
    public Contact getOccurrence(final long id) {

        Cursor cursor = null;
        Contact event = null;
        SQLiteDatabase db = null;
        try {
            db = openDatabase();

            String selection = String.format("%s=?", "_id");
            String[] selectionArgs = {String.valueOf(id)};

            cursor =
                    db.query(
                            "occurrencesdata",  // The table to query
                            null,            // The columns to return
                            selection,             // The columns for the WHERE clause
                            selectionArgs,         // The values for the WHERE clause
                            null,                  // don't group the rows
                            null,                  // don't filter by row groups
                            "_id DESC"               // The sort order
                    );

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        event = new Contact(cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("urlId")),
                                cursor.getString(cursor.getColumnIndex("id")), true);
                        event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        event.setDepartment(cursor.getString(cursor.getColumnIndex("startTime")));
                        event.setOffice(cursor.getString(cursor.getColumnIndex("endTime")));
                        event.setActive(cursor.getInt(cursor.getColumnIndex("allday")) == 1);
                        event.setPhone(cursor.getString(cursor.getColumnIndex("content")));
                    }
                }
            }
        } catch (Exception exception) {
            Log.e("Exception", exception.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                closeDatabase();
            }
        }
        return event;
    }

    /**
     * Builds the notification list grouped into the time ranges that ModuleLoader.loadQueries
     * returns. Each range adds its own selection and arguments to the role filter, and each row
     * kept gets that range's type as its priority. A header Attachment named after the range goes
     * before the first kept row of that range, so a range with no kept rows gets no header.
     */
    public ArrayList<BaseItem> getAllNotifications(int roleId) {

        ArrayList<BaseItem> arrayList = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = openDatabase();

            String[] projection = {"id", "roleid", "message", "time", seenColumn(roleId), "display", "meantfor"};

            String selection = String.format("%s = ?", "roleid");

            if (roleId != 0)
                selection = String.format("(%s = ? or %s = 0)", "roleid", "roleid");

            Cursor cursor = null;
            // Each range has its own try, so a failing range is logged and skipped while the
            // others still load; its cursor is closed before the next query reuses the variable.
            for (TimeRangeQuery query : ModuleLoader.loadQueries(context)) {
                try {
                    // The range selection is appended straight after the role clause, so the
                    // arguments from prepareArgs must begin with the role value to fill the
                    // leading roleid marker.
                    String rangeSelection = selection + query.getSelection();
                    String[] selectionArgs = query.prepareArgs(roleId);

                    cursor = db.query(
                            "notification",  // The table to query
                            projection,            // The columns to return
                            rangeSelection,             // The columns for the WHERE clause
                            selectionArgs,         // The values for the WHERE clause
                            null,                  // don't group the rows
                            null,                  // don't filter by row groups
                            "time DESC"               // The sort order
                    );

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            Notice notification = new Notice(cursor.getLong(cursor.getColumnIndex("id")), cursor.getInt(cursor.getColumnIndex("roleid")));
                            notification.setTitle(cursor.getString(cursor.getColumnIndex("message")));
                            notification.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
                            notification.setUrl(cursor.getString(cursor.getColumnIndex("meantfor")));
                            notification.setPinned(cursor.getInt(cursor.getColumnIndex("display")) == 1);
                            notification.setReadAndNotify(cursor.getInt(cursor.getColumnIndex(seenColumn(roleId))) == 1);
                            // Rows are kept only when meantfor contains roleId + 1 as text: role 0
                            // keeps rows naming 1, role 2 those naming 3, the same test
                            // getUnseenNotificationCount makes in SQL.
                            if (notification.getUrl().contains("" + (roleId + 1))) {
                                // Each time range gets a header before its first notification
                                if (!query.isDone()) {
                                    arrayList.add(new Attachment(query.getName(), false));
                                    query.markDone();
                                }
                                notification.setPriority(query.getType());
                                arrayList.add(notification);
                            }
                        }
                    }
                } catch (Exception exception) {
                    Log.e("CacheControllerInternal", "###### Exception in getAllNotificationsInternal #####");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // A header is always added before a range's first kept row, so the list starts with a
            // header whenever it is not empty.
            if (arrayList.size() > 0 && arrayList.get(0) instanceof Attachment) {
                ((Attachment) arrayList.get(0)).setSelected(true);
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getAllNotifications #####");
        } finally {
            if (database != null) {
                closeDatabase();
            }
        }

        return arrayList;
    }

    /**
     * Lists a role's staff sorted by name ignoring case, adding role 0 staff when
     * AddCSStaff_<role> is yes and matching names by substring when search is not empty. The
     * profile column is not fetched; getStaff gives the full record.
     */
    public ArrayList<BaseItem> getAllStaffs(int roleId, String search) {

        ArrayList<BaseItem> arrayList = new ArrayList<>();
        Cursor c = null;
        try {
            String key = String.format("AddCSStaff_%d", roleId);
            boolean showAll = getMiscVar(key).equals("yes");

            openDatabase();

            String[] projection = {"id", "roleid", "title",
                    "pic", "hq", "email", "time"};

            String match = search.isEmpty() ? "" : " and title like ?";

            String selection = String.format("%s = ?", "roleid");

            if (showAll) {
                selection = String.format("(%s = ? or %s = 0)", "roleid", "roleid");
            }

            selection += match;

            // The arguments follow the clause: the role, then the %search% pattern only when the
            // name filter was appended.
            String[] selectionArgs = search.isEmpty()
                    ? new String[]{String.valueOf(roleId)}
                    : new String[]{String.valueOf(roleId), "%" + search + "%"};

            c = database.query(
                    "staff",  // The table to query
                    projection,            // The columns to return
                    selection,             // The columns for the WHERE clause
                    selectionArgs,         // The values for the WHERE clause
                    null,                  // don't group the rows
                    null,                  // don't filter by row groups
                    "title COLLATE NOCASE ASC"              // The sort order
            );

            if (c != null) {
                while (c.moveToNext()) {
                    StaffMember staffMember = new StaffMember(c.getLong(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("roleid")));
                    staffMember.setName(c.getString(c.getColumnIndex("title")));
                    staffMember.setPictureUrl(c.getString(c.getColumnIndex("pic")));
                    staffMember.setHq(c.getString(c.getColumnIndex("hq")));
                    staffMember.setEmail(c.getString(c.getColumnIndex("email")));
                    staffMember.setTimestamp(c.getLong(c.getColumnIndex("time")));
                    arrayList.add(staffMember);
                }
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getAllStaffs #####");
        } finally {
            if (c != null) {
                c.close();
            }

            if (database != null) {
                closeDatabase();
            }
        }

        return arrayList;
    }

    /**
     * Lists one feed's entries in insertion order by _id. The row's urlId text goes into the
     * event's status field, and description and link come back as location and date, mirroring
     * saveRssEvent.
     */
    public ArrayList<BaseItem> getRssEvents(String urlId) {

        ArrayList<BaseItem> arrayList = new ArrayList<>();
        // Opened before the try; the close in the finally block pairs with it.
        openDatabase();
        Cursor cursor = null;
        try {
            String[] projection = {"_id", "id", "urlId", "title", "description", "link"};

            String selection = String.format("%s = ?", "urlId");

            String[] selectionArgs = {urlId};

            cursor =
                    database.query(
                            "rssevents",  // The table to query
                            projection,            // The columns to return
                            selection,             // The columns for the WHERE clause
                            selectionArgs,         // The values for the WHERE clause
                            null,                  // don't group the rows
                            null,                  // don't filter by row groups
                            "_id"               // The sort order
                    );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Event event = new Event(cursor.getLong(cursor.getColumnIndex("_id")));
                    event.setUrl(cursor.getString(cursor.getColumnIndex("id")));
                    event.setStatus(cursor.getString(cursor.getColumnIndex("urlId")));
                    event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    event.setLocation(cursor.getString(cursor.getColumnIndex("description")));
                    event.setDate(cursor.getString(cursor.getColumnIndex("link")));
                    arrayList.add(event);
                }
            }
        } catch (Exception exception) {
            Log.e("Exception", exception.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (database != null) {
                closeDatabase();
            }
        }

        return arrayList;
    }

    public void notifyEventRefreshed() {
        if (eventListener != null) {
            eventListener.onRefreshed();
        }
    }

    /**
     * Reads the brochure row whose roleid equals the given value, the key saveBrochure wrote;
     * returns null when none is stored.
     */
    public Announcement getBrochure(int roleId) {
        Cursor c = null;
        Announcement brochure = null;
        try {
            openDatabase();

            String whereClause = String.format("%s=?", "roleid");
            String[] selectionArgs = {String.valueOf(roleId)};
            c = database.query("brochure", null, whereClause, selectionArgs, null, null,
                    "roleid ASC");
            if (c != null && c.moveToFirst()) {
                brochure = new Announcement(c.getInt(c.getColumnIndex("roleid")));
                brochure.setIntro(c.getString(c.getColumnIndex("intro")));
                brochure.setPdfUrl(c.getString(c.getColumnIndex("pdfurl")));
                brochure.setTimestamp(c.getLong(c.getColumnIndex("pdftime")));
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in getBrochure #####");
        } finally {
            if (c != null)
                c.close();
            if (database != null) {
                closeDatabase();
            }
        }
        return brochure;
    }

    /**
     * Reads one rssevents row by _id with the detail columns written by updateRssEvent; any
     * exception is swallowed and gives null.
     */
    public Event getRssEvent(long id) {

        Cursor cursor = null;
        Event event = null;
        SQLiteDatabase db = null;
        try {
            db = openDatabase();

            String selection = String.format("%s=?", "_id");
            String[] selectionArgs = {String.valueOf(id)};

            cursor =
                    db.query(
                            "rssevents",  // The table to query
                            null,            // The columns to return
                            selection,             // The columns for the WHERE clause
                            selectionArgs,         // The values for the WHERE clause
                            null,                  // don't group the rows
                            null,                  // don't filter by row groups
                            "_id ASC"               // The sort order
                    );

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    event = new Event(cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("urlId")),
                            cursor.getString(cursor.getColumnIndex("id")));
                    event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    event.setDescription(cursor.getString(cursor.getColumnIndex("startTime")));
                    event.setSummary(cursor.getString(cursor.getColumnIndex("endTime")));
                    event.setFeatured(cursor.getInt(cursor.getColumnIndex("allday")) == 1);
                    event.setHost(cursor.getString(cursor.getColumnIndex("content")));
                }
            }
        } catch (Exception exception) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                closeDatabase();
            }
        }
        return event;
    }

    public void notifyStaffRefreshed() {
        if (staffListener != null) {
            staffListener.onRefreshed();
        }
    }

    public void notifyStaff(int status, String message) {
        if (staffListener != null) {
            staffListener.onChanged(status, message);
        }
    }

    public void notifyEvent(int status, String message) {
        if (eventListener != null) {
            eventListener.onChanged(status, message);
        }
    }

    public void notifyRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public void notifyNews(int status, String message) {
        if (newsListener != null) {
            newsListener.onChanged(status, message);
        }
    }

    public void notifyNewsRefreshed() {
        if (newsListener != null) {
            newsListener.onRefreshed();
        }
    }

    /**
     * Deletes the role's brochure row and, only when a row was removed, the '|'-joined files in
     * filesToDelete from the app's Downloads folder. The row delete commits even if file removal
     * fails, and the result then comes from deleteFiles.
     */
    public boolean deleteBrochure(int roleId, String filesToDelete) {
        boolean succeeded = false;
        try {
            openDatabase();

            String whereClause = String.format("%s=?", "roleid");
            String[] whereArgs = {String.valueOf(roleId)};
            database.beginTransaction();
            succeeded = database.delete("brochure", whereClause, whereArgs) > 0;
            database.setTransactionSuccessful();

            if (succeeded) {
                if (filesToDelete != null && !filesToDelete.equals("")) {
                    String folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    succeeded = deleteFiles(folder, filesToDelete);
                }
            }
        } catch (Exception ex) {
            Log.e("CacheController", "###### Exception in deleteBrochure #####");
        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }
        return succeeded;
    }

    public void notifyBrochureRefreshed() {
        if (brochureListener != null) {
            brochureListener.onRefreshed();
        }
    }

    /**
     * Removes urltable rows that no eventurls row points to, then eventdata rows whose urlId no
     * eventurls row holds, both in one transaction. occurrencesdata and rssevents are not pruned
     * here.
     */
    public boolean cleanUpEvents() {

        boolean succeeded = false;
        try {
            openDatabase();
            database.beginTransaction();

            succeeded = true;
            String deleteUnusedUrls = String.format("delete from %s where %s not in (select distinct %s from %s )", "urltable", "_id",
                    "urlId", "eventurls");
            database.execSQL(deleteUnusedUrls);
            String deleteOrphanEventData = String.format("delete from %s where %s not in (select distinct %s from %s )", "eventdata", "urlId",
                    "urlId", "eventurls");
            database.execSQL(deleteOrphanEventData);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("CacheController", "###### Exception in cleanUpEvents #####");
            succeeded = false;
        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }

        return succeeded;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table has an autoincrement _id separate from the item id column that the save
        // methods upsert on. Event tables keep times as text, their urlId holds a urltable _id,
        // and the eventurls layout comes from EventUrlsContract.
        db.execSQL("CREATE TABLE miscellaneous (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT, time INTEGER, roleid INTEGER)");
        db.execSQL("CREATE TABLE newsbyte (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, title TEXT, intro TEXT, time INTEGER, weburl TEXT, pdfurl TEXT, pdftime INTEGER, roleid INTEGER)");
        db.execSQL(EventUrlsContract.EventUrlsEntry.CREATE_TABLE);
        db.execSQL("CREATE TABLE course (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, tid INTEGER, desc TEXT, roleid INTEGER)");
        db.execSQL("CREATE TABLE coursetype (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT)");
        db.execSQL("CREATE TABLE brochure (_id INTEGER PRIMARY KEY AUTOINCREMENT, roleid INTEGER, intro TEXT, pdfurl TEXT, pdftime INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE staff (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, title TEXT, hq TEXT, email TEXT, profile TEXT, pic TEXT, time INTEGER, roleid INTEGER)");
        db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, message TEXT, time INTEGER, seen_cs INTEGER, seen_fs INTEGER, seen_a INTEGER, meantfor TEXT, display INTEGER, roleid INTEGER)");
        db.execSQL("CREATE TABLE eventdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, title TEXT, startTime TEXT, endTime TEXT, allday INTEGER, content TEXT, urlId INTEGER)");
        db.execSQL("CREATE TABLE occurrencesdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, title TEXT, startTime TEXT, endTime TEXT, allday INTEGER, content TEXT, urlId INTEGER)");
        db.execSQL("CREATE TABLE urltable (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, size TEXT DEFAULT '0' )");
        db.execSQL("CREATE TABLE rssevents (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, title TEXT, description TEXT, link TEXT, startTime TEXT, endTime TEXT, allday INTEGER, content TEXT, urlId TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only newVersion is consulted. The branch for the target version runs whatever oldVersion
        // is, and each branch rebuilds only the tables it names, discarding their rows; version 5
        // also creates rssevents where an older version has none.
        if (newVersion == 2) {
            db.execSQL("DROP TABLE IF EXISTS eventdata");
            db.execSQL("CREATE TABLE eventdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, title TEXT, startTime TEXT, endTime TEXT, allday INTEGER, content TEXT, urlId INTEGER)");
        } else if (newVersion == 3) {
            db.execSQL("DROP TABLE IF EXISTS eventdata");
            db.execSQL("DROP TABLE IF EXISTS eventurls");
            db.execSQL("DROP TABLE IF EXISTS urltable");
            db.execSQL("CREATE TABLE eventdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, title TEXT, startTime TEXT, endTime TEXT, allday INTEGER, content TEXT, urlId INTEGER)");
            db.execSQL(EventUrlsContract.EventUrlsEntry.CREATE_TABLE);
            db.execSQL("CREATE TABLE urltable (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, size TEXT DEFAULT '0' )");
        } else if (newVersion == 4) {
            db.execSQL("CREATE TABLE rssevents (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, title TEXT, description TEXT, link TEXT, startTime TEXT, endTime TEXT, allday INTEGER, content TEXT, urlId TEXT)");
        } else if (newVersion == 5) {
            // The constructor fixes the version at 5, so this branch is the one that runs on
            // upgrade. It empties the url and event tables and leaves the rows of every other
            // table in place.
            db.execSQL("DROP TABLE IF EXISTS urltable");
            db.execSQL("DROP TABLE IF EXISTS eventdata");
            db.execSQL("DROP TABLE IF EXISTS occurrencesdata");
            db.execSQL("CREATE TABLE urltable (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, size TEXT DEFAULT '0' )");
            db.execSQL("CREATE TABLE eventdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, title TEXT, startTime TEXT, endTime TEXT, allday INTEGER, content TEXT, urlId INTEGER)");
            db.execSQL("CREATE TABLE occurrencesdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, title TEXT, startTime TEXT, endTime TEXT, allday INTEGER, content TEXT, urlId INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS rssevents (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, title TEXT, description TEXT, link TEXT, startTime TEXT, endTime TEXT, allday INTEGER, content TEXT, urlId TEXT)");
        } else {
            // Any other target version drops every table and rebuilds the full schema through
            // onCreate.
            db.execSQL("DROP TABLE IF EXISTS miscellaneous");
            db.execSQL("DROP TABLE IF EXISTS newsbyte");
            db.execSQL("DROP TABLE IF EXISTS eventurls");
            db.execSQL("DROP TABLE IF EXISTS course");
            db.execSQL("DROP TABLE IF EXISTS coursetype");
            db.execSQL("DROP TABLE IF EXISTS brochure");
            db.execSQL("DROP TABLE IF EXISTS notification");
            db.execSQL("DROP TABLE IF EXISTS staff");
            db.execSQL("DROP TABLE IF EXISTS eventdata");
            db.execSQL("DROP TABLE IF EXISTS occurrencesdata");
            db.execSQL("DROP TABLE IF EXISTS urltable");
            db.execSQL("DROP TABLE IF EXISTS rssevents");
            onCreate(db);
        }
    }

    /**
     * Called through notifyNews and notifyNewsRefreshed.
     */
    public interface NewsListener {
        void onRefreshed();

        void onChanged(int status, String message);
    }

    /**
     * Called through notifyStaff and notifyStaffRefreshed.
     */
    public interface StaffListener {
        void onRefreshed();

        void onChanged(int status, String message);
    }

    /**
     * Called through notifyRss and notifyRssRefreshed.
     */
    public interface RssListener {
        void onRefreshed();

        void onChanged(int status, String message);
    }

    /**
     * Called through notifyEvent and notifyEventRefreshed.
     */
    public interface EventListener {
        void onRefreshed();

        void onChanged(int status, String message);
    }

    /**
     * Called through notifyNotification and notifyNotificationItem, both passing the request type
     * unchanged.
     */
    public interface NotificationListener {
        void onChanged(int status, String message, ApiResult.Announcement requestType);

        void onItemChanged(ApiResult.Announcement requestType);
    }

    /**
     * Called through notifyCourse and notifyCourseRefreshed.
     */
    public interface CourseListener {
        void onRefreshed();

        void onChanged(int status, String message);
    }

    /**
     * Takes no status arguments; notifyRefresh calls it.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Called through notifyBrochure and notifyBrochureRefreshed.
     */
    public interface BrochureListener {
        void onRefreshed();

        void onChanged(int status, String message);
    }
}
