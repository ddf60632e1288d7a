/*
 * Keeps the list's current folder and the last seen locale in the app preferences, opens other
 * apps' screens, hides the keyboard, formats times, and reads or rewrites note content. Image
 * handling centres on IMAGE_TAG: getImageTags finds whole tags, and getSource cuts the text after
 * "src=" up to the closing '>'. The title, search, resolve and delete helpers build on those two.
 * A local image source is a bare file name read against StorageUtils.getImagesDir().
 * resolveImagePaths rewrites sources into that form so that toImageUri and deleteImage can act on
 * them.
 */
package org.priroto.snowflake.notes.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalrira.android.memo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.folder.FolderBean;

/**
 * Static helpers of the notes: the folder shown in the list, the saved locale, the screens of
 * other apps, the keyboard, and the note content with its images inline as
 * {@code <img w=W h=H alt=ALT src=SRC>} tags.
 */
public final class NoteUtil {

    /**
     * saveCurrentFolder always writes the folder id and name together, though only the id is read
     * back here.
     */
    private static final String KEY_CURRENT_FOLDER_ID = "current_folder_id";
    private static final String KEY_CURRENT_FOLDER_NAME = "current_folder_name";
    private static final String KEY_SAVED_LOCALE = "saved_locale";

    /**
     * Intent actions handled by other apps on the device. openSyncScreen and the docket helpers
     * send them.
     */
    private static final String ACTION_SYNC_SCREEN = "android.qiku.view.action.syncnotescreen";
    private static final String ACTION_DOCKET_SCREEN = "android.qiku.view.action.calldocket";

    // The tag format the editor writes (NoteLineItem); SRC runs up to the closing '>'.
    private static final Pattern IMAGE_TAG = Pattern.compile("<img w=.*? h=.*? alt=.*? src=.*?>");
    /**
     * getSource starts reading right after this key and stops before the tag's final '>'.
     */
    private static final String SRC_KEY = "src=";
    /**
     * Prefix for asset images copied into the images folder. A source that already has it counts
     * as resolved.
     */
    private static final String LOCAL_IMAGE_PREFIX = "Notes_IMG_";

    /**
     * Milliseconds hideKeyboardDelayed waits, through the view's message queue, before hiding the
     * keyboard.
     */
    private static final long KEYBOARD_DELAY = 200L;

    /**
     * No instances; every member is static.
     */
    private NoteUtil() {
    }

    private static SharedPreferences prefs() {
        return AppPrefs.getPrefs();
    }

    // ===== folders =====

    /**
     * The folder the list shows; all notes (1) until another one is saved.
     */
    public static long getCurrentFolderId() {
        return prefs().getLong(KEY_CURRENT_FOLDER_ID, FolderBean.FOLDER_PRESET_ID_ALL_NOTES);
    }

    public static void saveCurrentFolder(long folderId, String folderName) {
        // apply() writes to disk in the background, but SharedPreferences updates its in-memory
        // copy at once, so an immediate read sees the new folder.
        prefs().edit().putLong(KEY_CURRENT_FOLDER_ID, folderId)
                .putString(KEY_CURRENT_FOLDER_NAME, folderName).apply();
    }

    public static void openAllNotesFolder() {
        // The display name is the localized string read when this is called.
        saveCurrentFolder(FolderBean.FOLDER_PRESET_ID_ALL_NOTES,
                NotesApplication.getAppContext().getString(R.string.folder_all_notes));
    }

    public static boolean isSystemFolder(long folderId) {
        return FolderBean.isPresetFolderId(folderId);
    }

    /**
     * True while the list shows the recycle bin.
     */
    public static boolean isRecycleBinFolder() {
        return getCurrentFolderId() == FolderBean.FOLDER_PRESET_ID_RECYCLE;
    }

    // ===== locale =====

    public static boolean isLocaleChanged(Locale locale) {
        // Language tags are compared, so en-US and en-GB count as different. Before any
        // saveLocale, the comparison is against the current configuration locale, so passing that
        // same locale gives false.
        return !locale.toLanguageTag().equals(getSavedLocale());
    }

    public static void saveLocale(Locale locale) {
        // Stored in the same toLanguageTag form that isLocaleChanged compares against.
        prefs().edit().putString(KEY_SAVED_LOCALE, locale.toLanguageTag()).apply();
    }

    /**
     * A language tag for Locale.forLanguageTag; the app's current locale until one is saved.
     */
    public static String getSavedLocale() {
        String tag = prefs().getString(KEY_SAVED_LOCALE, null);
        if (tag == null) {
            // The fallback is not stored, so it follows the configuration until saveLocale runs.
            tag = NotesApplication.getAppContext().getResources().getConfiguration().locale.toLanguageTag();
        }
        return tag;
    }

    // ===== screens of other apps =====

    /**
     * The cloud sync app's notes screen, or the cloud host page where that app can't take it.
     */
    public static void openSyncScreen(Activity activity) {
        Intent intent;
        if (SystemProps.needsSyncRedirect()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + SystemProps.getCloudHost()));
        } else {
            intent = new Intent(ACTION_SYNC_SCREEN);
        }
        startActivityWithAnim(activity, intent);
    }

    public static void openDocketScreen(Activity activity) {
        // startActivity throws ActivityNotFoundException when nothing handles the action;
        // hasDocketScreen lets callers check first.
        startActivityWithAnim(activity, new Intent(ACTION_DOCKET_SCREEN));
    }

    /**
     * True when an app on the device shows the call docket.
     */
    public static boolean hasDocketScreen() {
        return StorageUtils.hasActivityFor(NotesApplication.getAppContext(), ACTION_DOCKET_SCREEN);
    }

    public static void startActivityWithAnim(Context context, Intent intent) {
        context.startActivity(intent);
        // The pop-up animation applies only when the context is an Activity. Any other context
        // starts the screen without it.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.pop_up_in, R.anim.fake_anim);
        }
    }

    // ===== keyboard =====

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window for the keyboard
        // to close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboardDelayed(final View view) {
        if (view == null) {
            return;
        }
        // Posting through the view runs the hide on the UI thread after KEYBOARD_DELAY (200 ms).
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard(view);
            }
        }, KEYBOARD_DELAY);
    }

    // ===== intents =====

    /**
     * Adds the address to a new contact.
     */
    public static Intent createAddEmailContactIntent(String address) {
        // ACTION_INSERT on the contacts uri opens the contact editor prefilled with the extra.
        // Nothing is saved until the user confirms there.
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
        return intent;
    }

    /**
     * Adds the number to a new contact; the caller may switch it to ACTION_VIEW of a contact.
     */
    public static Intent createAddPhoneContactIntent(String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        return intent;
    }

    // ===== text =====

    private static boolean isBlank(char c) {
        // isWhitespace misses no-break spaces such as U+00A0, and isSpaceChar misses tab and
        // newline, so both are checked.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Trims white space at both ends, the Unicode spaces (no-break, ideographic) too.
     */
    public static String trimWhitespace(String text) {
        // null becomes "", so callers can chain string calls on the result.
        if (text == null) {
            return "";
        }
        int start = 0;
        int end = text.length();
        while (start < end && isBlank(text.charAt(start))) {
            start++;
        }
        while (end > start && isBlank(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    /**
     * The clock time of a list row, in the locale and the device's 12/24 hour setting.
     */
    public static String formatDisplayTime(long time) {
        return DateFormat.getTimeFormat(NotesApplication.getAppContext()).format(new Date(time));
    }

    /**
     * "Today", "Yesterday", "3 days ago", or the date for a week and more.
     */
    public static String getRelativeDay(Context context, long time) {
        // With DAY_IN_MILLIS as the smallest unit, times on the same day read "Today" rather than
        // hours or minutes. A future time gives forms such as "Tomorrow".
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS).toString();
    }

    /**
     * Date and time of an alarm still to come; "" once it is past.
     */
    public static String formatFutureTime(long time) {
        // An alarm set for exactly the current millisecond already counts as past.
        if (time <= System.currentTimeMillis()) {
            return "";
        }
        return DateUtils.formatDateTime(NotesApplication.getAppContext(), time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * The first line that is not blank once image tags are taken out; "" for null or no text.
     */
    public static String getTitleFromContent(String content) {
        if (content == null) {
            return "";
        }
        // Image tags become line breaks, so text on either side of an image lands on separate
        // lines. The chosen line is returned untrimmed: "<img …>\n  \n Hello" gives " Hello".
        for (String line : replaceImageTags(content, "\n").split("\n")) {
            if (trimWhitespace(line).length() > 0) {
                return line;
            }
        }
        return "";
    }

    /**
     * The number of characters (code points) of the text.
     */
    public static int countCodePoints(String text) {
        if (text == null) {
            return 0;
        }
        // codePointCount counts a surrogate pair, such as most emoji, as one character, where
        // length() counts two.
        return text.codePointCount(0, text.length());
    }

    /**
     * Whether the note text holds the keywords, ignoring case and the text of its image tags.
     */
    public static boolean matchesSearchText(String detail, String keywords) {
        if (TextUtils.isEmpty(keywords)) {
            return true;
        }
        // The keywords must appear as one unbroken piece once the tags are removed. A null detail
        // becomes "", so any non-empty keywords give false.
        return stripImageTags(detail).toLowerCase(Locale.ROOT).contains(keywords.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether the title holds the keywords literally, ignoring case.
     */
    public static boolean titleContainsKeywords(String keywords, String title) {
        if (TextUtils.isEmpty(keywords)) {
            return true;
        }
        // Pattern.quote makes characters such as '.' or '(' literal. UNICODE_CASE extends case
        // folding beyond ASCII.
        return title != null && Pattern.compile(Pattern.quote(keywords), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(title).find();
    }

    // ===== images =====

    public static String stripImageTags(String content) {
        return replaceImageTags(content, "");
    }

    public static String replaceImageTags(String content, String replacement) {
        if (content == null) {
            return "";
        }
        // quoteReplacement stops a '$' or '\' in the replacement from being read as a group
        // reference.
        return IMAGE_TAG.matcher(content).replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * The whole image tags of the content, in order.
     */
    public static List<String> getImageTags(String content) {
        List<String> tags = new ArrayList<>();
        if (content != null) {
            Matcher matcher = IMAGE_TAG.matcher(content);
            // Matches never overlap. The lazy quantifiers end each one at the first '>' after
            // "src=".
            while (matcher.find()) {
                tags.add(matcher.group());
            }
        }
        return tags;
    }

    private static String getSource(String tag) {
        // Callers pass only tags the pattern matched, so "src=" is always present. end drops the
        // closing '>': "<img w=1 h=2 alt=a src=x.jpg>" gives "x.jpg", and an empty src gives "".
        int start = tag.indexOf(SRC_KEY) + SRC_KEY.length();
        int end = tag.length() - 1;
        return end > start ? tag.substring(start, end) : "";
    }

    public static List<String> getImageSources(String content) {
        List<String> sources = new ArrayList<>();
        for (String tag : getImageTags(content)) {
            sources.add(getSource(tag));
        }
        return sources;
    }

    /**
     * The source of the first image, or null when the content has none.
     */
    public static String getFirstImageSource(String content) {
        List<String> tags = getImageTags(content);
        return tags.isEmpty() ? null : getSource(tags.get(0));
    }

    /**
     * Makes every image source a bare name under StorageUtils.getImagesDir(): a path or file uri
     * into that folder becomes its name, and an image of the app's assets (the preset tips) is
     * copied there as Notes_IMG_NAME. Other sources and a second call leave the content as it is.
     */
    public static String resolveImagePaths(String content) {
        if (content == null) {
            return null;
        }
        File cacheDir = StorageUtils.getImagesDir();
        StringBuilder result = new StringBuilder();
        Matcher matcher = IMAGE_TAG.matcher(content);
        int last = 0;
        while (matcher.find()) {
            String tag = matcher.group();
            String source = getSource(tag);
            String resolved = resolveImagePath(source, cacheDir);
            // Copies the text between the previous tag and this one unchanged.
            result.append(content, last, matcher.start());
            if (resolved.equals(source)) {
                result.append(tag);
            } else {
                // Keeps everything up to and including "src=", then writes the new source, so w, h
                // and alt survive the rewrite.
                result.append(tag, 0, tag.indexOf(SRC_KEY) + SRC_KEY.length()).append(resolved).append('>');
            }
            last = matcher.end();
        }
        // Appends the text after the last tag, or the whole content when there are no tags.
        result.append(content, last, content.length());
        return result.toString();
    }

    private static String resolveImagePath(String source, File cacheDir) {
        // A Notes_IMG_ name came from an earlier pass and is kept as it is.
        if (TextUtils.isEmpty(source) || source.startsWith(LOCAL_IMAGE_PREFIX)) {
            return source;
        }
        // A file uri is reduced to its path, so it is tested just like a plain absolute path.
        String path = source.startsWith("file://") ? Uri.parse(source).getPath() : source;
        if (path != null && path.startsWith("/")) {
            File file = new File(path);
            // "/x/images/a.jpg" with the images folder "/x/images" becomes "a.jpg". An absolute
            // path in any other folder keeps its original source.
            return cacheDir.equals(file.getParentFile()) ? file.getName() : source;
        }
        // Sources with '/' or ':', such as content uris or relative paths, skip this step. A bare
        // name is taken to be an asset name.
        if (isLocalPath(source)) {
            String name = LOCAL_IMAGE_PREFIX + source;
            File target = new File(cacheDir, name);
            // An existing copy is reused without opening the asset again.
            if (target.exists() || copyAsset(source, target)) {
                return name;
            }
        }
        return source;
    }

    private static boolean copyAsset(String assetName, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = NotesApplication.getAppContext().getAssets().open(assetName);
            out = new FileOutputStream(target);
            FileCopier.copy(in, out);
            return true;
        } catch (IOException e) {
            // A partly written copy is removed; otherwise the exists() check in resolveImagePath
            // would later accept it as complete.
            target.delete();
            return false;
        } finally {
            FileCopier.closeQuietly(in, out);
        }
    }

    /**
     * Deletes an image of the app's own folder; other sources belong to other apps.
     */
    public static void deleteImage(String source) {
        if (isLocalPath(source)) {
            // The result of delete is ignored, so a file that is already gone raises no error.
            new File(StorageUtils.getImagesDir(), source).delete();
        }
    }

    public static void deleteImageAsync(final String source) {
        // Runs on the shared AsyncTask pool, so the caller does not wait on file I/O. The outcome
        // is not reported back.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                deleteImage(source);
            }
        });
    }

    /**
     * A bare file name, which names a file under StorageUtils.getImagesDir() (not a path or uri).
     */
    public static boolean isLocalPath(String source) {
        return !TextUtils.isEmpty(source) && source.indexOf('/') < 0 && source.indexOf(':') < 0;
    }

    /**
     * The uri of an image source: a local path names a file under StorageUtils.getImagesDir(), any
     * other source is parsed as a uri.
     */
    public static Uri toImageUri(String source) {
        return isLocalPath(source) ? Uri.fromFile(new File(StorageUtils.getImagesDir(), source)) : Uri.parse(source);
    }

    /**
     * The text after the last '.' of the last path segment; "" when there is none.
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        // lastIndexOf('/') + 1 is 0 when there is no slash, so the whole string is then the name.
        // "a/b.tar.gz" gives "gz", "a.b/c" gives "", and "a." gives "".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String randomToken() {
        // 32 hex characters: the 36-character UUID string without its four dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The encoded file path behind a file or content uri, or null when there is none.
     */
    public static String getEncodedPath(Uri uri, Context context) {
        if ("file".equals(uri.getScheme())) {
            return uri.getEncodedPath();
        }
        String path = FileCopier.getPath(context, uri);
        // The path is encoded with '/' left intact, matching the form getEncodedPath returns for a
        // file uri.
        return path == null ? null : Uri.encode(path, "/");
    }

    /**
     * The rotation in degrees the image's EXIF orientation asks for; 0 when it has none.
     */
    public static int getImageRotation(String path) {
        try {
            // A missing orientation tag reads as ORIENTATION_NORMAL and so gives 0; a file that
            // can't be read also gives 0 through the catch.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                // The mirrored orientations return only their rotation part; the flip is not
                // reported.
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Copies what the uri holds into the app's cache folder under its display name; null on
     * failure.
     */
    public static File copyUriToFile(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is DISPLAY_NAME, the only column asked for.
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            DebugLog.error("copyUriToFile: no name for " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A failed or empty name query does not stop the copy; a random token is used as the name.
        if (TextUtils.isEmpty(name)) {
            name = randomToken();
        }
        // getName() drops any folder part of the display name, so "../x" becomes "x" inside the
        // cache folder. A file already there under that name is overwritten.
        File file = new File(context.getCacheDir(), new File(name).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null when the provider has no stream to give.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            FileCopier.copy(in, out);
            return file;
        } catch (IOException | RuntimeException e) {
            // A partial file is removed before null is returned.
            file.delete();
            return null;
        } finally {
            FileCopier.closeQuietly(in, out);
        }
    }

    /**
     * The intrinsic height of a drawable of the app; a null context means the application.
     */
    public static int getDrawableHeight(Context context, int resId) {
        Context ctx = context != null ? context : NotesApplication.getAppContext();
        Drawable drawable = ctx.getResources().getDrawable(resId, ctx.getTheme());
        // The drawable is resolved in the context's theme. A drawable with no intrinsic size gives
        // -1.
        return drawable.getIntrinsicHeight();
    }
}
