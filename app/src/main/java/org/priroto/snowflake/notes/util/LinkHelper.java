/*
 * Clears the existing URLSpans from a spannable and sets new ones at the offsets LinkExtractor
 * reports for the given link mask.
 */
package org.priroto.snowflake.notes.util;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;

import java.util.ArrayList;

/**
 * Puts URLSpans for phone, mail and web links on a text, found by {@link LinkExtractor}.
 */
public class LinkHelper {

    /**
     * Replaces the URLSpans of the text with those of the links LinkExtractor finds.
     *
     * @param mask the Linkify mask, e.g. 7 for web, email and phone
     * @return true when at least one link was set
     */
    public static boolean addLinks(Spannable text, int mask) {
        // A mask of 0 returns before the removal step, so any old URLSpans stay on the text.
        if (text == null || mask == 0) {
            return false;
        }
        URLSpan[] old = text.getSpans(0, text.length(), URLSpan.class);
        for (int i = old.length - 1; i >= 0; i--) {
            text.removeSpan(old[i]);
        }
        ArrayList<LinkExtractor.LinkInfo> links = LinkExtractor.extractLinks(text.toString(), mask);
        for (LinkExtractor.LinkInfo link : links) {
            // The offsets come from text.toString(), which has the same indices as the spannable.
            text.setSpan(new URLSpan(link.url), link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return !links.isEmpty();
    }
}
