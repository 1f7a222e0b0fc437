/*
 * Checks loading. An unsigned image loads with verification off, and an unsupported version is
 * rejected while the image loaded before is kept. A signed file is verified, and a single changed
 * byte fails that check. UpdateSignatureInputStream stops before the signature line. Images are
 * also read from a release archive, and archives missing the changelog or the image are rejected.
 * Images come from TestImages, and the zip helper builds archives in memory as name and content
 * pairs.
 */
package com.braretec.lib.METJFlash;

import static com.braretec.lib.METJFlash.TestImages.image;
import static com.braretec.lib.METJFlash.TestImages.sign;
import static com.braretec.lib.METJFlash.TestImages.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.security.Signature;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class METJFlashLoadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsUnsignedImageAndKeepsItOnUnsupportedVersion() throws Exception {
        METJFlash flash = new METJFlash(false);
        flash.load(stream(image(2, "MKU")));
        assertTrue(flash.isLoaded());
        assertEquals("DEMO-READER", flash.getHardwareName());
        assertEquals("0120", flash.getHardwareRevision());
        assertEquals("DEMO-FW", flash.getFirmwareName());
        assertEquals("0315", flash.getFirmwareRevision());

        try {
            flash.load(stream(image(3, "ATMEL").replace("DEMO-FW", "OTHER-FW")));
            fail();
        } catch (METJFlashException ex) {
            assertEquals("Unsupported METJ version 3", ex.getMessage());
        }
        assertEquals("DEMO-FW", flash.getFirmwareName());

        flash.unload();
        assertFalse(flash.isLoaded());
    }

    @Test
    public void verifiesSignedImageAndRejectsChangedByte() throws Exception {
        File file = folder.newFile("image.metj");
        // sign writes the JSON, CR LF, the Base64 signature and CR LF, the layout the loader has
        // to split.
        Files.write(file.toPath(), sign(image(1, "MKU")));
        // The no-argument constructor is used here, and it rejects the changed file below.
        METJFlash flash = new METJFlash();
        flash.load(file);
        assertEquals("DEMO-READER", flash.getHardwareName());
        assertEquals("0315", flash.getFirmwareRevision());

        // Changes the revision text 0315 to 0316 while leaving the signature line as it was, so
        // verification must fail.
        byte[] changed = new String(Files.readAllBytes(file.toPath())).replace("0315", "0316").getBytes();
        try {
            new METJFlash().load(new ByteArrayInputStream(changed));
            fail();
        } catch (METJFlashException ex) {
            assertEquals("METJ signature cannot be verified", ex.getMessage());
        }
    }

    @Test
    public void signedStreamEndsBeforeSignature() throws Exception {
        UpdateSignatureInputStream in = new UpdateSignatureInputStream(stream("{}\r\nSIG\r\n"),
                Signature.getInstance("SHA256withRSA"), 7);
        byte[] buffer = new byte[16];
        // Of the nine input bytes only the two of the JSON are returned, and the CR LF and
        // signature line stay hidden.
        assertEquals(2, in.read(buffer, 0, buffer.length));
        // After the JSON the stream reports its end, even though signature bytes remain
        // underneath.
        assertEquals(-1, in.read(buffer, 0, buffer.length));
    }

    @Test
    public void loadsImageFromReleaseArchiveStream() throws Exception {
        // The image sits in a fw/ folder and is still found by getMetj.
        byte[] zip = zip("ChangeLog.txt", "1.1: first release".getBytes(), "fw/image.metj", sign(image(2, "ATMEL")));
        try (ReleaseArchive archive = new ReleaseArchive(new ByteArrayInputStream(zip))) {
            METJFlash flash = new METJFlash();
            flash.load(archive.getMetj());
            assertEquals("DEMO-FW", flash.getFirmwareName());
            // The changelog stream is still readable after load consumed the image.
            assertEquals("1.1: first release", new String(archive.getChangeLog().readAllBytes()));
        }
    }

    @Test
    public void rejectsArchiveWithoutChangeLogOrImage() throws Exception {
        String[] messages = {"Missing entry \"ChangeLog.txt\"", "Missing metj file"};
        String[] entries = {"image.metj", "ChangeLog.txt"};
        // With i = 0 the archive holds only image.metj and lacks the changelog. With i = 1 it
        // holds only ChangeLog.txt and lacks an image.
        for (int i = 0; i < 2; ++i) {
            File file = folder.newFile();
            Files.write(file.toPath(), zip(entries[i], new byte[1]));
            try {
                // The constructor itself must throw, so close runs only if it wrongly succeeds.
                new ReleaseArchive(file).close();
                fail();
            } catch (ZipException ex) {
                assertEquals(messages[i], ex.getMessage());
            }
        }
    }

    private static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(ret)) {
            // Entries alternate name and content, e.g. zip("a", x, "b", y) writes two entries.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return ret.toByteArray();
    }
}
