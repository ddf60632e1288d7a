/*
 * Supplies the preset folder names and the string ids of the preset tips. getLocalizedFolderNames
 * reads the folder names in the saved app language, while getFolderNames uses the app's current
 * resources.
 */
package org.priroto.snowflake.notes.data;

import android.content.res.Configuration;

import com.dalrira.android.memo.R;

import java.util.Locale;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.SystemProps;

public class PresetProvider {

    public static String[] getLocalizedFolderNames() {
        Locale appLocale = Locale.forLanguageTag(NoteUtil.getSavedLocale());
        // Copying the current configuration keeps its other settings; only the locale is replaced.
        Configuration configuration = new Configuration(NotesApplication.getAppContext().getResources().getConfiguration());
        configuration.setLocale(appLocale);
        return NotesApplication.getAppContext()
                .createConfigurationContext(configuration)
                .getResources().getStringArray(R.array.folder_preset);
    }

    /**
     * 获取预设语句资源id
     *
     * @return id arr
     */
    public int[] getPresetTipIds() {
        // When needsSyncRedirect is true, the sync tip is left out; the order matters because
        // NoteQueryHelper pairs these ids with preset tip rows by creation order.
        return !SystemProps.needsSyncRedirect() ?
                new int[]{R.string.preset_tip_3_share, R.string.preset_tip_2_sync, R.string.preset_tip_1_basic} :
                new int[]{R.string.preset_tip_3_share, R.string.preset_tip_1_basic};
    }

    /**
     * 默认文件夹名
     *
     * @return arr
     */
    public String[] getFolderNames() {
        return NotesApplication.getAppContext().getResources()
                .getStringArray(R.array.folder_preset);
    }
}
