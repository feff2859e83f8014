/*
 * Merges one role's course reply into the cache and decides what to announce. handleJson saves
 * every course from "Courses" and "Course", every course type and the season. It also records the
 * shared-courses flag, ModifiedTime and the id list used for deletion, and hasNew collects whether
 * any step reported a change. Only then are the refresh listeners told. Failures and the codes
 * chosen from CSNewDataAvailable go through handleResult, which clears the role's courses on 110
 * before calling notifyStaff.
 */
package com.wellavan.campusaffairs.response;

import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.model.Course;
import com.wellavan.campusaffairs.model.Tag;
import com.wellavan.campusaffairs.util.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Stores a role's courses, course types and season label, and tells the courses screens through
 * the staff and refresh listeners.
 */
public class CoursesCallback extends ResultCallback {

    private int roleId;

    public CoursesCallback(int roleId) {
        this.roleId = roleId;
    }

    private Course parseCourse(JSONObject courseJson) {
        long id = AppConfig.getLong(courseJson, "ID");
        // An ID of -1 yields null, and the callers then skip the save.
        if (id == -1) {
            return null;
        }
        Course course = new Course(id, roleId);
        course.setName(AppConfig.getString(courseJson, "Name"));
        // TypeID is narrowed to int.
        course.setTypeId((int) AppConfig.getLong(courseJson, "TypeID"));
        course.setDescription(AppConfig.getString(courseJson, "Description"));
        return course;
    }

    @Override
    public void handleResult(int result, String message) {
        CacheController cacheHelper = CampusAffairs.getInstance().getDatabaseHelper();
        // 110: the role has no courses (left)
        if (result == 110) {
            // An empty id list is passed in this case.
            cacheHelper.deleteCourses("", roleId);
        }
        cacheHelper.notifyStaff(result, message);
    }

    @Override
    public void handleJson(JSONObject jObj) throws JSONException {
        CacheController cacheHelper = CampusAffairs.getInstance().getDatabaseHelper();
        boolean hasNew = false;

        JSONArray courses = AppConfig.hasValue(jObj, "Courses") ? jObj.getJSONArray("Courses") : new JSONArray();
        for (int i = 0; i < courses.length(); i++) {
            Course course = parseCourse(courses.getJSONObject(i));
            // The && skips saveCourse for a null course, while |= on booleans does not
            // short-circuit, so every save still runs after hasNew is true.
            hasNew |= course != null && cacheHelper.saveCourse(course);
        }
        // A single "Course" object is accepted as well as the array.
        if (AppConfig.hasValue(jObj, "Course")) {
            Course course = parseCourse(jObj.getJSONObject("Course"));
            hasNew |= course != null && cacheHelper.saveCourse(course);
        }

        JSONArray types = AppConfig.hasValue(jObj, "CourseTypes") ? jObj.getJSONArray("CourseTypes") : new JSONArray();
        for (int i = 0; i < types.length(); i++) {
            // Each type is stored as a Tag that carries the role id and its Name as the label.
            Tag courseType = new Tag(AppConfig.getLong(types.getJSONObject(i), "ID"), roleId);
            courseType.setLabel(AppConfig.getString(types.getJSONObject(i), "Name"));
            hasNew |= cacheHelper.saveCourseType(courseType);
        }

        if (AppConfig.hasValue(jObj, "Season")) {
            hasNew |= cacheHelper.saveSeason(jObj.getString("Season"), roleId);
        }
        if (AppConfig.hasValue(jObj, "DisplayCSData")) {
            // The key includes the role, so role 3 gives "AddCSCourses_3"; storing this value
            // always counts as a change.
            cacheHelper.saveMiscVar(String.format(Locale.getDefault(), "AddCSCourses_%d", roleId),
                    jObj.getString("DisplayCSData"));
            hasNew = true;
        }
        if (AppConfig.hasValue(jObj, "ModifiedTime")) {
            // Recorded even when nothing changed.
            CampusAffairs.getInstance().getPopupPreferences().setLastCourseUpdateTime(roleId, jObj.getLong("ModifiedTime"));
        }
        if (AppConfig.hasValue(jObj, "ExistingIds")) {
            // Deletion uses the server's ExistingIds text and counts as a change when it reports
            // one.
            hasNew |= cacheHelper.deleteCourses(jObj.getString("ExistingIds"), roleId);
        }

        // Both listeners are told only when a save or deletion reported a change.
        if (hasNew) {
            cacheHelper.notifyStaffRefreshed();
            cacheHelper.notifyRefresh();
        }

        // "yes": the shared courses changed (65286); otherwise nothing new (108) unless stored
        if (AppConfig.hasValue(jObj, "CSNewDataAvailable")) {
            // With no change and any value other than "yes", 108 is sent; with "yes", 65286 is
            // sent even after a refresh; without the key, no code is sent at all.
            if (jObj.getString("CSNewDataAvailable").equals("yes")) {
                handleResult(65286, "");
            } else if (!hasNew) {
                handleResult(108, "");
            }
        }
    }
}
