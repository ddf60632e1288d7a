/*
 * Callbacks through which FolderActionHandler reports title changes, folder selection and failed
 * creation back to the detail screen.
 */
package org.priroto.snowflake.notes.folder;

import org.priroto.snowflake.notes.data.NotesData;

public interface FolderMoveView {

    void updateTitle(String title, long folderId);

    void onFolderSelected(long folderId);

    void onCreateFailed(NotesData note, int messageRes);

    void refreshTitle(String title, long folderId);
}
