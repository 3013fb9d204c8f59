/*
 * Checks Utils string replacement and four-byte unsigned conversions, and that Logger.error
 * appends to S65_Errors.log under the fs.root directory.
 */
package com.renvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    @Test
    public void replaceKeepsSpacesAndFourBytesAreUnsigned() {
        assertEquals(" a - b ", Utils.replace(" a + b ", "+", "-"));
        // With the top bit set in the first byte, a result above Integer.MAX_VALUE shows the bytes
        // are read unsigned, with the first byte highest.
        assertEquals(0x80000102L, Utils.ByteToLong1(new byte[] {(byte) 0x80, 0, 1, 2}));
        assertEquals(0xff000001L, Utils.ByteToLong2((byte) 0xff, (byte) 0, (byte) 0, (byte) 1));
    }

    @Test
    public void errorWithoutMessageIsWrittenToTheErrorFile() throws Exception {
        System.setProperty("fs.root", drive.getRoot().getPath());
        // An exception without a message is logged as the text null followed by CRLF.
        Logger.error(new NullPointerException());
        assertTrue(Files.readString(new File(drive.getRoot(), "S65_Errors.log").toPath()).endsWith("null\r\n"));
    }
}
