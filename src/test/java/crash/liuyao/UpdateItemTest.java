/*
 * Unit tests for UpdateItem's minimum-version check and for the unit it picks when printing a file
 * size.
 */
package crash.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import crash.liuyao.update.UpdateItem;

import org.junit.Test;

public class UpdateItemTest {

    /**
     * Only the file size and the minimum supported version vary; every other constructor argument
     * is a fixed placeholder.
     */
    private static UpdateItem item(long fileSize, Long minSupportVersion) {
        return new UpdateItem(1, "1.1", 2, "t", "d", "http://127.0.0.1/a.apk", true, false,
                fileSize, "", minSupportVersion, 1, "");
    }

    @Test
    public void versionSupportFollowsTheMinimum() {
        // With no minimum, version 1 passes; with a minimum of 5 the check is inclusive, so 5
        // passes and 4 fails.
        assertTrue(item(0, null).isVersionSupported(1));
        assertFalse(item(0, 5L).isVersionSupported(4));
        assertTrue(item(0, 5L).isVersionSupported(5));
    }

    @Test
    public void fileSizeTextPicksTheUnit() {
        assertEquals("512 B", item(512, null).getFormattedFileSize());
        assertEquals("1.5 KB", item(1536, null).getFormattedFileSize());
        // 5 * 1024 * 1024 / 2 is 2,621,440 bytes, which prints as 2.5 MB; 1536 bytes is 1.5 KB;
        // 512 stays under 1 KB and prints in bytes.
        assertEquals("2.5 MB", item(5 * 1024 * 1024 / 2, null).getFormattedFileSize());
    }
}
