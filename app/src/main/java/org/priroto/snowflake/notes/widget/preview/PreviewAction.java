/*
 * Preview targets; the loader stores one file per constant, at the constant's ordinal.
 */
package org.priroto.snowflake.notes.widget.preview;

public enum PreviewAction {
	SHARE, SAVE_LOCAL
}
