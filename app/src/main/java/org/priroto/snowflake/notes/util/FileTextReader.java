/*
 * Reads a file fully into memory through FileCopier.copy and decodes the bytes with the named
 * charset. The input stream is closed on every path.
 */
package org.priroto.snowflake.notes.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole text file.
 */
public final class FileTextReader {

    /**
     * The text of the file decoded with the given charset (malformed bytes become U+FFFD).
     */
    public static String readFile(File file, String charset) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileCopier.copy(in, out);
            // An unknown charset name throws UnsupportedEncodingException, a kind of IOException,
            // to the caller.
            return out.toString(charset);
        } finally {
            FileCopier.closeQuietly(in);
        }
    }
}
