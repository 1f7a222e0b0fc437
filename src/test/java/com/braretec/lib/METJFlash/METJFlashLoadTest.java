package com.braretec.lib.METJFlash;

import static com.braretec.lib.METJFlash.TestImages.image;
import static com.braretec.lib.METJFlash.TestImages.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class METJFlashLoadTest {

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
}
