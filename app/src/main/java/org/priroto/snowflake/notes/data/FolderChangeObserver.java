/*
 * With a null Handler, onChange runs on whatever thread delivers the notification; notifyChange
 * only hands the recount to its executor, so it returns quickly.
 */
package org.priroto.snowflake.notes.data;

import android.database.ContentObserver;

/**
 * Watches NotesProvider.folderCountChangeUri, which the provider notifies on every change of notes
 * or folders, and has ChangeTracker recount the notes of each folder.
 */
public class FolderChangeObserver extends ContentObserver {

    public FolderChangeObserver() {
        super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
        ChangeTracker.getInstance().notifyChange();
    }
}
