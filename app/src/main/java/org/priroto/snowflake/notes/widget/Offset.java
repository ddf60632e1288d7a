/*
 * Holds a mutable pair of horizontal and vertical integer offsets.
 */
package org.priroto.snowflake.notes.widget;

public class Offset {
    public int offsetX;
    public int offsetY;
}
