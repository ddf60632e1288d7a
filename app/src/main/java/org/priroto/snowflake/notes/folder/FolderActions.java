/*
 * Contract for folder changes on a note; FolderActionHandler implements it and
 * FolderMoveController calls it.
 */
package org.priroto.snowflake.notes.folder;

import org.priroto.snowflake.notes.data.NotesData;

public interface FolderActions {

    void moveNote(long noteId, FolderBean folder);

    void createFolder(NotesData note, String folderName);

}
