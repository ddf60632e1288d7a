/*
 * Keeps app settings in one private SharedPreferences file reached through the application
 * context: a default-mode flag, the last chosen folder id, and a cached version name of an
 * external sync package. Every accessor calls getPrefs anew, so the file is the only shared state.
 * The version check reads the cached name first and asks the PackageManager only while that cache
 * is empty, saving what it finds.
 */
package org.priroto.snowflake.notes.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.folder.FolderBean;

public final class AppPrefs {

    /**
     * These key strings name values already stored on devices; changing one leaves the earlier
     * values unreachable.
     */
    private static final String KEY_DEFAULT_MODE = "persist._.defaultmode";
    private static final String KEY_CLOUD_SYNC_VERSION = "com.dalrira.android.cloudsync_versionName";
    private static final String KEY_LAST_FOLDER_SELECTION = "last_folder_selection";

    public static SharedPreferences getPrefs() {
        Context ctx = NotesApplication.getAppContext();
        return ctx.getSharedPreferences("com_dalrira_notes", Context.MODE_PRIVATE);
    }

    public static Editor getEditor() {
        return getPrefs().edit();
    }

    /**
     * commit writes synchronously and returns whether the write reached storage, unlike the apply
     * calls used for the folder selection.
     */
    public static boolean setDefaultMode(boolean defaultMode) {
        return getEditor().putBoolean(KEY_DEFAULT_MODE, defaultMode).commit();
    }

    public static boolean isDefaultMode() {
        // Reports true until setDefaultMode has stored a value.
        return getPrefs().getBoolean(KEY_DEFAULT_MODE, true);
    }


    /**
     * Checks whether the cloud sync app is missing or installed in a 1.x version.
     *
     * @return True if the cloud sync version is unknown or starts with "1.", false otherwise
     */
    public static boolean isCloudSyncVersionOutdated() {
        String version = getCloudSyncVersion();
        // An empty cache triggers a package lookup; if the package is not installed, the exception
        // is caught, info stays null, nothing is saved and the method returns true, so the next
        // call looks again.
        if ("".equals(version)) {
            PackageManager pm = NotesApplication.getAppContext().getPackageManager();
            PackageInfo info = null;
            try {
                info = pm.getPackageInfo("com.dalrira.android.cloudsync", 0);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (info != null) {
                    version = info.versionName;
                    saveCloudSyncVersion(version);
                }
            }
        }
        // Example: versionName "1.4.2" gives true, while "2.0" gives false.
        return version.length() == 0 || version.startsWith("1.");
    }

    private static boolean saveCloudSyncVersion(String version) {
        return getEditor().putString(KEY_CLOUD_SYNC_VERSION, version).commit();
    }

    private static String getCloudSyncVersion() {
        return getPrefs().getString(KEY_CLOUD_SYNC_VERSION, "");
    }

    public static void setLastFolderSelection(long folderId) {
        // apply updates the in-memory value at once and writes to disk later without reporting
        // failure.
        getEditor().putLong(KEY_LAST_FOLDER_SELECTION, folderId).apply();
    }

    public static long getLastFolderSelection() {
        // Gives the all-notes folder when nothing has been stored or after clearLastFolderSelection.
        return getPrefs().getLong(KEY_LAST_FOLDER_SELECTION, FolderBean.FOLDER_PRESET_ID_ALL_NOTES);
    }

    public static void clearLastFolderSelection() {
        getEditor().remove(KEY_LAST_FOLDER_SELECTION).apply();
    }

}
