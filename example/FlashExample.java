/*
 * Takes a connection spec and an image path from the command line, loads the image into METJFlash
 * and flashes it over the chosen link, then asks the device for its info through DeviceFirmware on
 * that same link. A release .zip is read through ReleaseArchive, whose changelog is printed before
 * its metj image is loaded; any other path is loaded as a bare image file. The image is loaded
 * before the connection is attached, so the image's hardware and firmware names print before the
 * device is contacted. The connection object is shared by METJFlash and DeviceFirmware and is
 * disconnected only at the end.
 */
import com.braretec.lib.METJFlash.METJFlash;
import com.braretec.lib.METJFlash.ReleaseArchive;
import com.braretec.lib.METJFlash.UserInterface;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.connection.MpsTunnelConnection;
import com.braretec.lib.connection.Rs232Connection;
import com.braretec.lib.connection.TcpConnection;
import com.braretec.lib.connection.UsbConnection;
import com.braretec.lib.firmware.DeviceFirmware;
import com.braretec.lib.firmware.DeviceInfo;

import java.io.File;

/**
 * Flashes an image into a device, then reads the device info.
 * Usage: FlashExample CONNECTION IMAGE [--no-verify]
 * CONNECTION is tcp:HOST:PORT, mps:HOST:PORT, rs232:PORT or usb:SERIAL; IMAGE a .metj file or a
 * release .zip.
 */
public class FlashExample {

    public static void main(String[] args) throws Exception {
        String[] conn = args[0].split(":");
        ICommConnection connection;
        switch (conn[0]) {
            case "tcp":
                connection = new TcpConnection(conn[1], Integer.parseInt(conn[2]));
                break;
            case "mps":
                connection = new MpsTunnelConnection(conn[1], Integer.parseInt(conn[2]));
                break;
            case "rs232":
                // Both serial links are created at 115200 baud. For usb the part after the colon
                // is the chip's serial number, not a port name.
                connection = new Rs232Connection(conn[1], 115200);
                break;
            case "usb":
                connection = new UsbConnection(conn[1], 115200);
                break;
            default:
                throw new IllegalArgumentException("Unknown connection " + args[0]);
        }

        // The flag is true unless the third argument is exactly --no-verify, so any other third
        // argument keeps it on. METJFlashLoadTest loads an unsigned image only with false.
        METJFlash flash = new METJFlash(!(args.length > 2 && args[2].equals("--no-verify")));
        if (args[1].endsWith(".zip")) {
            // The image stream is loaded inside the try, so it is read before the archive is
            // closed.
            try (ReleaseArchive archive = new ReleaseArchive(new File(args[1]))) {
                // The changelog bytes are decoded in the platform default charset.
                System.out.println(new String(archive.getChangeLog().readAllBytes()));
                flash.load(archive.getMetj());
            }
        } else {
            flash.load(new File(args[1]));
        }
        // These values come from the loaded image, not from the device.
        System.out.println("Image for " + flash.getHardwareName() + " " + flash.getHardwareRevision()
                + ": firmware " + flash.getFirmwareName() + " " + flash.getFirmwareRevision());

        flash.setConnection(connection);
        flash.flash(new UserInterface() {
            public void initializingBootloader() { System.out.println("Initializing bootloader"); }
            public void initializedBootloader() { System.out.println("Bootloader initialized"); }
            // Returning false lets flashing go on. METJFlashFlashTest returns true to stop at a
            // chosen metlet.
            public boolean sendingMetlet(int metletNumber, int metletCount) {
                System.out.println("Sending metlet " + metletNumber + " of " + metletCount);
                return false;
            }
            public void retryingMetlet() { System.out.println("Retrying metlet"); }
            public void flushingRecvBuffer() { System.out.println("Flushing receive buffer"); }
            public void flushedRecvBuffer() { System.out.println("Receive buffer flushed"); }
        });

        // Runs after flash returns, reusing the connection that flashing used.
        DeviceInfo info = new DeviceFirmware(connection).getInfo();
        System.out.println("Device (" + info.state + "): hardware " + info.hardwareName + " " + info.hardwareRevision
                + ", firmware " + info.firmwareName + " " + info.firmwareRevision + ", serial number " + info.serialNumber);
        connection.disconnect();
    }
}
