/*
 * Exercises FileUtil in a JUnit temporary folder: directory size summed over nested files, size
 * text in B, KB and MB, and file copy with its 0 and -1 results.
 */
package com.kk.zhubojie.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Clearing the cache measures the folder first; the recorder and the pickers copy files. */
public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates parent folders first so nested paths like image/b.jpg can be written; the content is
     * size zero bytes.
     */
    private File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void folderSizeCountsNestedFilesAndIsShownInUnits() throws IOException {
        File dir = tmp.newFolder("cache");
        write(new File(dir, "a.jpg"), 1000);
        write(new File(dir, "image/b.jpg"), 2048);
        // 1000 plus the nested 2048 gives 3048; a missing folder counts as 0.
        assertEquals(3048, FileUtil.getDirectorySize(dir));
        assertEquals(0, FileUtil.getDirectorySize(new File(dir, "missing")));
        assertEquals("512B", FileUtil.formatFileSize(512));
        // 3048 / 1024 = 2.977 shows as 2.98KB, and 1572864 / 1048576 = 1.5 shows as 1.50MB, both
        // with two decimals; 512 stays in bytes.
        assertEquals("2.98KB", FileUtil.formatFileSize(3048));
        assertEquals("1.50MB", FileUtil.formatFileSize(3 * 512 * 1024));
    }

    @Test
    public void copyCreatesTheTargetFolderAndFailsOnAMissingSource() throws IOException {
        File src = tmp.newFile("src.pcm");
        Files.write(src.toPath(), new byte[] { 1, 2, 3 });
        File dst = new File(tmp.getRoot(), "publish/dst.pcm");
        // The publish folder doesn't exist beforehand; copy creates it and returns 0, and a
        // missing source returns -1.
        assertEquals(0, FileUtil.copyFile(src.getPath(), dst.getPath()));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(dst.toPath()));
        assertEquals(-1, FileUtil.copyFile(new File(tmp.getRoot(), "none").getPath(), dst.getPath()));
    }
}
