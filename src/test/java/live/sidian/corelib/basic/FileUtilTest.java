/*
 * Checks FileUtil path helpers, file times and existence on a temp tree, plus IoUtil.copyAndClose.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class FileUtilTest {
    @Test
    void filesAndStreams(@TempDir File dir) {
        File f = FileUtil.writeUtf8String("hi", new File(dir, "sub/f.txt"));
        // The relative path is written with forward slashes.
        assertEquals("sub/f.txt", FileUtil.relativizeAndNormalize(dir, f));
        // The "x/.." base is normalized before relativizing.
        assertEquals(new File("sub/f.txt"), FileUtil.relativize(new File(dir, "x/.."), f));
        assertTrue(FileUtil.contains(dir, f));
        // Containment compares whole path components, so "su" does not contain "sub/f.txt" even
        // though it is a string prefix.
        assertFalse(FileUtil.contains(new File(dir, "su"), f));
        assertTrue(FileUtil.exist(new File(dir, "sub/../sub/f.txt")) && !FileUtil.exist((File) null));
        assertEquals(1, FileUtil.ls(new File(dir, "sub/.")).length);
        // A backslash path with no root counts as relative.
        assertTrue(FileUtil.isAbsolutePath(dir.getPath()) && FileUtil.isRelativePath("a\\b"));
        assertEquals(new File("").getAbsolutePath(), FileUtil.pwd());
        assertEquals(f.lastModified(), FileUtil.getModifiedTime(f));
        assertTrue(FileUtil.getCreateTime(f) > 0 && FileUtil.getAccessTime(f) > 0);
        // A missing file throws FileException instead of returning 0.
        assertThrows(FileUtil.FileException.class, () -> FileUtil.getModifiedTime(new File(dir, "none")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The return value is the number of bytes copied.
        assertEquals(3, IoUtil.copyAndClose(new ByteArrayInputStream(new byte[]{1, 2, 3}), out));
        assertArrayEquals(new byte[]{1, 2, 3}, out.toByteArray());
    }
}
