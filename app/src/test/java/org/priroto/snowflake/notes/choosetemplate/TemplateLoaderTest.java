/*
 * Tests of TemplateLoader and TemplateFileManager. Loading copies the shipped .template packages
 * from the assets into the template directory and returns a default model followed by one model
 * per usable package. writeBrokenTemplate and writeTemplateWithoutPreview plant extra files in
 * that shared directory, to show they are skipped and that they mark the copy stale. templatePath
 * is a helper for other tests.
 */
package org.priroto.snowflake.notes.choosetemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateLoaderTest {

    /**
     * Copies the shipped templates out of the assets and returns the path of one of them, for
     * other tests.
     */
    public static String templatePath(String fileName) {
        // Loading first ensures the shipped files have been copied before their path is returned.
        new TemplateLoader(RuntimeEnvironment.getApplication(), null).loadTemplates();
        return new File(TemplateFileManager.getInstance().getTemplateDir(), fileName).getPath();
    }

    static File writeBrokenTemplate() throws IOException {
        File broken = new File(TemplateFileManager.getInstance().getTemplateDir(), "broken.template");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Plain text instead of a zip archive, so it cannot be read as a package.
            out.write("not a package".getBytes("UTF-8"));
        }
        return broken;
    }

    /**
     * A copy of the art package without its preview picture.
     */
    static void writeTemplateWithoutPreview() throws IOException {
        // Reads the Art package copied by an earlier load, so a load must run before this helper.
        File dir = new File(TemplateFileManager.getInstance().getTemplateDir());
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(dir, "zygote1art.template")));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "nopreview.template")))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Drops every entry whose name contains "template_preview" and copies the rest
                // unchanged.
                if (!entry.getName().contains("template_preview")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    // Copies the bytes of the current zip entry into the new archive.
                    TemplateFileManager.getInstance().copyStream(in, out);
                }
            }
        }
    }

    /**
     * Job: the chooser's list with a .template file that is not a package, and a package without
     * its preview, among the shipped ones. Rules: the default first, one model per package, the
     * broken file and the package without a preview left out; the copy counts as up to date only
     * while the folder holds exactly the shipped files.
     */
    @Test
    public void listsDefaultFirstThenEachPackageAndSkipsBrokenFile() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        TemplateFileManager fileManager = TemplateFileManager.getInstance();
        // A fresh load gives the default plus the two shipped packages, and the directory then
        // counts as current.
        List<TemplateModel> first = new TemplateLoader(context, null).loadTemplates();
        assertEquals(3, first.size());
        assertTrue(fileManager.isUpToDate());

        writeBrokenTemplate();
        writeTemplateWithoutPreview();
        // Any extra file in the folder makes the copy stale.
        assertFalse(fileManager.isUpToDate());
        List<TemplateModel> models = new TemplateLoader(context, null).loadTemplates();

        // Still three: neither the broken file nor the package without a preview is listed.
        assertEquals(3, models.size());
        // The default has an empty path, since it comes from no package file.
        assertEquals("", models.get(0).getResFilePath());
        assertEquals("Default", models.get(0).getCategoryDescription());
        // The order of the two packages is not fixed, so Art's index is found first and the other
        // is at 3 - art.
        int art = models.get(1).getResFilePath().endsWith("zygote1art.template") ? 1 : 2;
        assertEquals("Art", models.get(art).getCategoryDescription());
        assertEquals(0xFF5D4037, models.get(art).getTintColor());
        assertEquals("Watercolor", models.get(3 - art).getCategoryDescription());
        assertEquals(0xFF0D47A1, models.get(3 - art).getTintColor());
        for (TemplateModel model : models) {
            // Every listed model, the default included, has a preview bitmap.
            assertNotNull(model.getPreviewBitmap());
        }
    }

    /**
     * Rule: a template that could not be copied keeps the copy stale, so the next load copies
     * again.
     */
    @Test
    public void failedCopyIsNotReportedAsCurrent() {
        TemplateFileManager fileManager = TemplateFileManager.getInstance();
        File blocked = new File(fileManager.getTemplateDir(), "zygote1art.template");
        blocked.delete();
        // A directory with the package's name makes copying that file fail.
        assertTrue(blocked.mkdir());
        // copyAssetTemplates reports the failed copy by returning false.
        assertFalse(fileManager.copyAssetTemplates());
        assertFalse(fileManager.isUpToDate());
        // The directory is empty, so delete removes it and the next load can copy the file again.
        blocked.delete();
    }
}
