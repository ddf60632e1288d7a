package org.priroto.snowflake.notes.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.webkit.WebView;

import com.android.i18n.phonenumbers.PhoneNumberMatch;
import com.android.i18n.phonenumbers.PhoneNumberUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.priroto.snowflake.notes.NotesApplication;

/**
 * Helper class for creating spans for phone, mail and web links.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LinkExtractor {

    /**
     * url is the link target, and start and end mark the link in the source text with end
     * exclusive. This class never sets text, codePointStart and codePointEnd: TextLayouter fills
     * them with the link's text and its code point bounds.
     */
    public static class LinkInfo {
        public String url;
        public int start;
        public int end;

        public int codePointStart;
        public int codePointEnd;
        public String text;
    }

    /**
     * Keeps every decimal digit as ASCII and drops separators, so "+1 (650) 555-1234" becomes
     * "+16505551234". Null or empty input gives "".
     */
    public static String normalizePhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        final StringBuilder normalized = new StringBuilder();
        for (int i = 0, len = number.length(); i < len; i++) {
            char c = number.charAt(i);
            // Character.digit() supports ASCII and Unicode digits (fullwidth, Arabic, etc.)
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                normalized.append(digit);
            } else if (normalized.length() == 0 && c == '+') {
                normalized.append(c);
            } else {
                // Letters are converted to keypad digits and the whole number is normalized again.
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                    // One ASCII letter restarts the whole normalization on the keypad-converted
                    // number, so the digits gathered so far are thrown away.
                    return normalizePhoneNumber(PhoneNumberUtils.convertKeypadLettersToDigits(number));
                }
            }
        }
        return normalized.toString();
    }

    /**
     * Prepends <code>prefixes</code> to the beginning of <code>matchedString</code> if any of
     * the prefixes do not exist at that location. If the
     * <code>transformFilter</code> is not <code>null</code>, the
     * <code>matchedString</code> is first passed to the
     * <code>transformFilter</code>.
     */
    private static final String applyUrlScheme(@NonNull String matchedString, @NonNull String[] schemes, Matcher matcher, @Nullable Linkify.TransformFilter transformFilter) {
        // The transform runs first, so the scheme check sees the transformed string.
        matchedString = transformFilter != null ? transformFilter.transformUrl(matcher, matchedString) : matchedString;
        boolean handled = false;
        for (int i = 0; i < schemes.length; i++) {
            if (matchedString.regionMatches(true, 0, schemes[i], 0, schemes[i].length())) {
                handled = true;
                if (!matchedString.regionMatches(false, 0, schemes[i], 0, schemes[i].length())) {
                    matchedString = schemes[i] + matchedString.substring(schemes[i].length());
                }
                break;
            }
        }
        // An empty schemes array leaves the string unchanged.
        if (!handled && schemes.length > 0) {
            matchedString = schemes[0] + matchedString;
        }
        return matchedString;
    }

    public static final ArrayList<LinkInfo> extractLinks(String text, int mask) {
        Spannable spannable = SpannableString.valueOf(text);
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        // Any URLSpan already present is removed, so only the links found below are set on spannable.
        for (int i = spans.length - 1; i >= 0; i--) {
            spannable.removeSpan(spans[i]);
        }
        ArrayList<LinkExtractor.LinkInfo> links = new ArrayList<LinkExtractor.LinkInfo>();
        if ((mask & Linkify.WEB_URLS) != 0) {
            addPatternLinks(links, spannable, Patterns.WEB_URL, new String[]{"http://", "https://", "rtsp://"}, Linkify.sUrlMatchFilter, null);
        }
        if ((mask & Linkify.EMAIL_ADDRESSES) != 0) {
            addPatternLinks(links, spannable, Patterns.EMAIL_ADDRESS, new String[]{"mailto:"}, null, null);
        }
        if ((mask & Linkify.PHONE_NUMBERS) != 0) {
            addPhoneLinks(links, spannable);
        }
        if ((mask & Linkify.MAP_ADDRESSES) != 0) {
            addAddressLinks(links, spannable);
        }
        // Runs before any span is set, so the spans set come from the reduced list. The list
        // returned is sorted by start.
        removeOverlaps(links);
        for (int i = 0; i < links.size(); i++) {
            final LinkExtractor.LinkInfo link = links.get(i);
            addUrlSpan(link.url, link.start, link.end, spannable);
        }

        return links;
    }

    private static final void addUrlSpan(String url, int start, int end, Spannable spannable) {
        spannable.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Removes links from <code>links</code> which overlap, or keeps the major one from <code>links</code> if a link collides with another.
     */
    private static final void removeOverlaps(ArrayList<LinkInfo> links) {
        // Sorts by start ascending, and among equal starts the longer link comes first. A link
        // that contains another therefore always sits directly before it.
        Collections.sort(links, new Comparator<LinkInfo>() {
            @Override
            public int compare(LinkInfo a, LinkInfo b) {
                return compareLinks(a, b);
            }

            private int compareLinks(LinkInfo a, LinkInfo b) {
                int result = -1;
                if (a.start < b.start) {
                    result = -1;
                } else if (a.start > b.start) {
                    result = 1;
                } else if (a.end < b.end) {
                    result = 1;
                } else if (a.end > b.end) {
                    result = -1;
                } else {
                    result = 0;
                }

                return result;
            }
        });
        int len = links.size();
        int i = 0;
        while (i < len - 1) {
            LinkInfo a = links.get(i);
            LinkInfo b = links.get(i + 1);
            int remove = -1;
            // Only neighbours are compared. A contained link is dropped, and an exact duplicate
            // counts as contained. For a partial overlap the shorter link is dropped: with [0,10)
            // and [5,20), [0,10) goes. Partial overlaps of equal length keep both. After a
            // removal, i stays put so the new neighbour is checked.
            if ((a.start <= b.start) && (a.end > b.start)) {
                if (b.end <= a.end) {
                    remove = i + 1;
                } else if ((a.end - a.start) > (b.end - b.start)) {
                    remove = i + 1;
                } else if ((a.end - a.start) < (b.end - b.start)) {
                    remove = i;
                }
                if (remove != -1) {
                    links.remove(remove);
                    len--;
                    continue;
                }
            }
            i++;
        }
    }


    /**
     * Adds phone numbers as target of span.
     */
    private static final void addPhoneLinks(ArrayList<LinkInfo> links, Spannable text) {
        // The region is the country of the app locale. Long.MAX_VALUE places no practical limit on
        // match attempts. Matches are then filtered by isLikelyPhoneNumber.
        Iterable<PhoneNumberMatch> phones = PhoneNumberUtil.getInstance().findNumbers(text.toString(), NotesApplication.getAppContext().getResources().getConfiguration().locale.getCountry(),
                                                                                      PhoneNumberUtil.Leniency.POSSIBLE, Long.MAX_VALUE);
        for (PhoneNumberMatch match : phones) {
            if (isLikelyPhoneNumber(match.rawString())) {
                LinkInfo info = new LinkInfo();
                info.url = "tel:" + normalizePhoneNumber(match.rawString());
                info.start = match.start();
                info.end = match.end();
                links.add(info);
            }
        }
    }

    /**
     * Adds matches of the pattern to the list of links.
     *
     * @param links         list of links found
     * @param text          the text given as input
     * @param pattern       a pattern with links.
     * @param schemes       the url schemes to apply for this pattern.
     * @param matchFilter   the filter to apply to the matches.
     * @param transformFilter the filter to apply to the link
     */
    private static final void addPatternLinks(ArrayList<LinkInfo> links, Spannable text, Pattern pattern, String[] schemes, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        final Matcher m = pattern.matcher(text);
        while (m.find()) {
            final int start = m.start();
            final int end = m.end();
            // A null filter accepts every match. For web URLs, Linkify.sUrlMatchFilter rejects a
            // match that directly follows an '@'.
            final boolean allowed = matchFilter == null || matchFilter.acceptMatch(text, start, end);
            if (allowed) {
                final LinkInfo info = new LinkInfo();
                info.url = applyUrlScheme(m.group(0), schemes, m, transformFilter);
                Log.d("makeUrl", "makeUrl = " + info.url);
                info.start = start;
                info.end = end;
                links.add(info);
            }
        }
    }

    /**
     * Scans the text of the provided Spannable and turns instances of
     * addresses in the map search format into links to perform
     * map searches.
     *
     * @param text Spannable whose text is to be marked-up with map links
     */
    private static final void addAddressLinks(ArrayList<LinkInfo> links, Spannable text) {
        try {
            String string = text.toString();
            int base = 0;

            // Each pass searches only the text after the previous address. base adds back the cut
            // length so start and end index the full text. Example: an address at 10 of length 20
            // ends at 30, and the next search starts at offset 30.
            while (true) {
                String address = WebView.findAddress(string);
                if (address == null) {
                    break;
                }

                // Stops when the returned address is not found verbatim in the remaining text.
                int start = string.indexOf(address);
                if (start < 0) {
                    break;
                }
                LinkInfo info = new LinkInfo();
                info.start = start + base;
                info.end = start + base + address.length();
                string = string.substring(start + address.length());
                base += start + address.length();
                String encodedAddress;
                try {
                    encodedAddress = URLEncoder.encode(address, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // The text and base have already moved past this address, so skipping it does
                    // not repeat the search.
                    continue;
                }
                // URLEncoder uses form encoding, so spaces appear as '+'.
                info.url = "geo:0,0?q=" + encodedAddress;
                links.add(info);
            }
        } catch (UnsupportedOperationException e) {
            // findAddress may fail with an unsupported exception on platforms without a WebView.
            // In this case, we will not append anything to the links variable: it would have died
            // in WebView.findAddress.
        }
    }

    /**
     * Every number passes unless the app locale country is China. There, a number containing '.'
     * is rejected, and otherwise it needs at least five digits.
     */
    public static boolean isLikelyPhoneNumber(String number) {
        Locale locale = NotesApplication.getAppContext().getResources().getConfiguration().locale;

        if (!locale.getCountry().equals(Locale.CHINA.getCountry())) {
            return true;
        }

        if (number.contains("."))
            return false;

        int count = 0;
        int len = number.length();
        // 号码里面包含至少五个有效数字
        for (int i = len-1; i >= 0; i--) {
            if (Character.isDigit(number.charAt(i)))
                count++;

            if (count > 4)
                return true;
        }

        if (count > 4)
            return true;
        else
            return false;
    }
}
