package org.priroto.snowflake.notes.ui;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own AsyncQueryHandler shadow answers every query at once, inside the call; on a
 * device the answer comes later, through the main looper, which the main screen relies on (its
 * views exist by then). This empty shadow replaces it, so the real AsyncQueryHandler (worker
 * thread, reply posted to the main looper) runs.
 */
@Implements(AsyncQueryHandler.class)
public class AsyncQueryShadow {
}
