/*
 * Runs METJFlash.flash against a DeviceStandIn over each connection type and checks what ended up
 * in the device's flash and the order of UserInterface callbacks. Each test builds a small image
 * with TestImages and loads it through flasher. flasher also creates a DeviceStandIn and a TCP
 * connection unless the test made its own first. The ui writes every callback into calls, so
 * traces are compared as strings, and stopAt lets a test make sendingMetlet ask to stop. tearDown
 * disconnects, kills socat if it was started, and closes the device.
 */
package com.braretec.lib.METJFlash;

import static com.braretec.lib.METJFlash.TestImages.frame;
import static com.braretec.lib.METJFlash.TestImages.group;
import static com.braretec.lib.METJFlash.TestImages.image;
import static com.braretec.lib.METJFlash.TestImages.metlet;
import static com.braretec.lib.METJFlash.TestImages.reply;
import static com.braretec.lib.METJFlash.TestImages.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.connection.MpsTunnelConnection;
import com.braretec.lib.connection.Rs232Connection;
import com.braretec.lib.connection.TcpConnection;
import com.braretec.lib.connection.UsbConnection;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.DeviceStandIn;
import standin.DeviceStandIn.Kind;

public class METJFlashFlashTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeviceStandIn device;
    private ICommConnection connection;
    private Process socat;
    private final StringBuilder calls = new StringBuilder();
    /**
     * Metlet numbers in the traces start at 1, so the default 0 never matches and flashing runs to
     * the end.
     */
    private int stopAt = 0;

    /**
     * Records the callbacks; sendingMetlet asks to stop at metlet number stopAt.
     */
    private final UserInterface ui = new UserInterface() {
        public void initializingBootloader() { calls.append("init "); }
        public void initializedBootloader() { calls.append("ready "); }
        public boolean sendingMetlet(int number, int count) {
            calls.append(number + "/" + count + " ");
            // Returning true asks flash to stop before this metlet.
            return number == stopAt;
        }
        public void retryingMetlet() { calls.append("retry "); }
        public void flushingRecvBuffer() { calls.append("flush "); }
        public void flushedRecvBuffer() { calls.append("flushed "); }
    };

    @After
    public void tearDown() throws Exception {
        if (connection != null) {
            connection.disconnect();
        }
        if (socat != null) {
            socat.destroy();
        }
        // Every test sets device itself or through flasher, so it is non-null here.
        device.close();
    }

    /**
     * Loads the image for the device, which is started in its firmware unless a test started it.
     */
    private METJFlash flasher(Kind kind, String... groups) throws Exception {
        // A test that needs another connection type or a device started in its bootloader creates
        // them before calling flasher, and these checks then keep them.
        if (device == null) {
            device = new DeviceStandIn(kind, 0, false);
        }
        if (connection == null) {
            connection = new TcpConnection("127.0.0.1", device.getPort());
        }
        // Built with false, because TestImages.image produces unsigned images.
        METJFlash flash = new METJFlash(false);
        flash.load(stream(image(2, kind.name(), groups)));
        flash.setConnection(connection);
        return flash;
    }

    private static String handshake(String hardwareName) {
        // Sends frame 0x01 with the name padded to 16 characters. A 0x01 reply with return code 0
        // maps to code 0, and one with return code 6 maps to code 4.
        return metlet(frame(0x01, String.format("%-16s", hardwareName)), reply(0x01, 0), 0, reply(0x01, 6), 4);
    }

    private static String writeMetlet(String data) {
        return metlet(TestImages.write(data), reply(0x02, 0), 0);
    }

    @Test
    public void flashesMkuOverTcpSkippingGroupForOtherHardware() throws Exception {
        METJFlash flash = flasher(Kind.MKU,
                group(handshake("OTHER-READER"), writeMetlet("other")),
                group(handshake("DEMO-READER"), writeMetlet("hello"), writeMetlet(" world")));
        flash.flash(ui);
        assertEquals("hello world", new String(device.getFlash()));
        // The first group ends after its handshake (1/2), then all three metlets of the
        // DEMO-READER group run (1/3 to 3/3), so only their data reaches flash.
        assertEquals("init ready 1/2 1/3 2/3 3/3 ", calls.toString());
    }

    @Test
    public void flashesCc253xOverUsb() throws Exception {
        device = new DeviceStandIn(Kind.CC253X, 0, false);
        // Set before UsbConnection is created, passing the device's port number under the
        // jd2xx.port property.
        System.setProperty("jd2xx.port", String.valueOf(device.getPort()));
        connection = new UsbConnection("FT000001", 9600);
        METJFlash flash = flasher(Kind.CC253X, group(writeMetlet("cc253x")));
        flash.flash(ui);
        assertEquals("cc253x", new String(device.getFlash()));
        // Opened at 9600, the connection ends at 115200, the baud rate the test image carries.
        assertEquals(115200, ((UsbConnection) connection).getBaudrate());
    }

    @Test
    public void flashesAtmelOverRs232SwitchingToBootloaderBaudrate() throws Exception {
        device = new DeviceStandIn(Kind.ATMEL, 0, false);
        String tty = folder.getRoot() + "/ttyV0";
        // socat links a pty at tty to the device's TCP port, so Rs232Connection opens a real
        // serial device path.
        socat = new ProcessBuilder("socat", "pty,link=" + tty + ",raw,echo=0", "tcp:127.0.0.1:" + device.getPort()).start();
        // Waits at most 500 × 10 ms = 5 s for socat to create the link.
        for (int i = 0; i < 500 && !new File(tty).exists(); ++i) {
            Thread.sleep(10);
        }
        // Names the pty in gnu.io's port list property, so the port lookup in connect finds it.
        System.setProperty("gnu.io.rxtx.SerialPorts", tty);
        connection = new Rs232Connection(tty, 9600);
        METJFlash flash = flasher(Kind.ATMEL, group(writeMetlet("atmel")));
        // Overrides the image's 115200, and the last assertion shows the connection is left at
        // 57600.
        flash.setBootloaderBaudrate(57600);
        flash.flash(ui);
        assertEquals("atmel", new String(device.getFlash()));
        assertEquals(57600, ((Rs232Connection) connection).getBaudrate());
    }

    @Test
    public void flashesAtmelOverMpsTunnel() throws Exception {
        device = new DeviceStandIn(Kind.ATMEL, 0, false);
        connection = new MpsTunnelConnection("127.0.0.1", device.getPort());
        flasher(Kind.ATMEL, group(writeMetlet("tunnel"))).flash(ui);
        assertEquals("tunnel", new String(device.getFlash()));
    }

    @Test
    public void reinitializesBootloaderWhenReplyAsksForIt() throws Exception {
        device = new DeviceStandIn(Kind.MKU, 0, true);
        // The 0x41 reply maps to code 5, and the trace shows init and ready again before 2/2, so
        // the bootloader is set up afresh before the next metlet.
        flasher(Kind.MKU, group(metlet(frame(0x41, ""), reply(0x41, 0), 5), writeMetlet("after reset"))).flash(ui);
        assertEquals("after reset", new String(device.getFlash()));
        assertEquals("init ready 1/2 init ready 2/2 ", calls.toString());
    }

    @Test
    public void givesUpOnCrcErrorsUnknownRepliesAndWrongHardware() throws Exception {
        device = new DeviceStandIn(Kind.MKU, 0, true);
        byte[] badCrc = TestImages.write("x");
        // Flips the lowest bit of the frame's last byte, the CRC high byte, so the CRC no longer
        // matches.
        badCrc[badCrc.length - 1] ^= 1;
        // Each row holds a metlet and the expected end of the error text. The first answers the
        // bad CRC with return code 3 mapped to code 1. The second gets return code 1, which no
        // response lists. The third maps return code 0 to code 2.
        String[][] cases = {
            {metlet(badCrc, reply(0x02, 0), 0, reply(0x02, 3), 1), "Giving up after 3 retries"},
            {metlet(TestImages.write("y"), reply(0x02, 1), 0), "Unknown bootloader response (82 00 C4 4F)"},
            {metlet(TestImages.write("z"), reply(0x02, 0), 2), "Wrong hardware"},
        };
        METJFlash flash = flasher(Kind.MKU);
        // The device starts in its bootloader, and each case's trace begins with init.
        flash.setInitializeAfterReset(true);
        for (String[] c : cases) {
            // The same METJFlash and connection are reused, and each case loads a fresh
            // single-metlet image.
            flash.load(stream(image(2, "MKU", group(c[0]))));
            try {
                flash.flash(ui);
                fail();
            } catch (METJFlashException ex) {
                assertEquals("Error sending metlet #1 to device: " + c[1], ex.getMessage());
            }
        }
        String retry = "flush flushed retry ";
        String sends = "init ready 1/1 " + retry + retry + retry + retry + "init";
        // Only the prefix is checked: the first case's four flush and retry rounds, then the init
        // that starts the second case.
        assertEquals(sends, calls.substring(0, sends.length()));
    }

    @Test
    public void stopsOnRequestSkipsOptionalMetletsAndFlushesAfterReplies() throws Exception {
        device = new DeviceStandIn(Kind.MKU, 0, true);
        // Inserts "required":false as the metlet's first key. The brace is escaped because
        // replaceFirst takes a regex.
        String optional = writeMetlet("optional").replaceFirst("\\{", "{\"required\":false,");
        // This reply is only two bytes, without the CRC that frame appends.
        String shortReply = metlet(frame(0x0C, ""), new byte[] {(byte) 0x8C, 0}, 0);
        METJFlash flash = flasher(Kind.MKU, group(optional, shortReply, writeMetlet("kept")));
        flash.setInitializeAfterReset(true);
        flash.setSkipOptionalMetlets(true);
        flash.setResponseFlushTime(100);
        stopAt = 1;
        flash.flash(ui);
        // Stopping at metlet 1 leaves the flash empty.
        assertEquals(0, device.getFlash().length);
        stopAt = 0;
        flash.flash(ui);
        // Only "kept" is written, so the optional metlet was skipped on this run.
        assertEquals("kept", new String(device.getFlash()));
    }
}
