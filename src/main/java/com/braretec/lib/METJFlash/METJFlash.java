/*
 * Loads a METJ firmware image (a JSON object, optionally followed by a Base64 RSA signature over
 * the bytes before it) and streams its data blocks to a device bootloader. load parses the image,
 * checks the signature when verification is on, and accepts format versions 1 to 2. flash then
 * connects, initializes the bootloader named in the image and walks the groups in the "metlets"
 * array. Each metlet is sent, and the device reply is matched byte by byte against its expected
 * responses; the matched code decides between success, resend, skipping the group and
 * reinitializing. The loaded object, the connection and the tuning settings are shared instance
 * state, so load and setConnection must come before flash.
 */
package com.braretec.lib.METJFlash;

import com.braretec.lib.bootloader.ATMELBootloader;
import com.braretec.lib.bootloader.Bootloader;
import com.braretec.lib.bootloader.BootloaderException;
import com.braretec.lib.bootloader.CC253XBootloader;
import com.braretec.lib.bootloader.MKUBootloader;
import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.connection.UsbConnection;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.xml.bind.DatatypeConverter;

public class METJFlash {

    /**
     * Result codes a bootloader reply maps to through the numeric "code" of the matching expected
     * response. SUCCESS, CRC, SKIP_GROUP and INIT_BTL are handled; the rest abort flashing with
     * their description.
     */
    private enum ResponseCode {
        SUCCESS(0, "Success"),
        CRC(1, "CRC error"),
        WRONG_HW(2, "Wrong hardware"),
        FULL(3, "Flash full"),
        SKIP_GROUP(4, "Group failure"),
        INIT_BTL(5, "Bootloader must be reinitialized")
        ;

        final int code;
        final String description;

        ResponseCode(int code, String description) {
            this.code = code;
            this.description = description;
        }

        /**
         * Returns null for any code outside 0 to 5, which flashMetlet then reports as an unknown
         * bootloader response.
         */
        static ResponseCode fromCode(int code) {
            switch (code) {
                case 0: return SUCCESS;
                case 1: return CRC;
                case 2: return WRONG_HW;
                case 3: return FULL;
                case 4: return SKIP_GROUP;
                case 5: return INIT_BTL;
                default: return null;
            }
        }
    }

    private static final int METJ_FORMAT_VERSION = 2;
    /**
     * Number of resends after a CRC reply, so a metlet is sent at most 4 times (retry 0 to 3).
     */
    private static final int METJ_CRC_RETRIES = 3;
    /**
     * Bytes held back at the end of a signed file. Parsing and the signature check stop before
     * them. The signature is read from them after skipping 2 bytes, which leaves 344 Base64 bytes
     * and 2 unread trailing bytes.
     */
    private static final int METJ_SIG_SIZE = 348;

    private JsonObject metjObj = null;
    private boolean verifySignature;
    private boolean initializeAfterReset = false;
    private boolean skipOptionalMetlets = false;
    /**
     * A baudrate of 0 means the value from the image's "connection" object is used.
     */
    private int firmwareBaudrate = 0;
    private int bootloaderBaudrate = 0;
    /**
     * 0 disables the extra drain after each matched reply; otherwise it is the receive timeout
     * used for that drain.
     */
    private int responseFlushTime = 0;
    /**
     * Must be set before flash, which connects it if needed and hands it to the bootloader.
     */
    private ICommConnection connection = null;

    public METJFlash(boolean verifySignature) {
        this.verifySignature = verifySignature;
    }

    /**
     * Signature verification is on by default.
     */
    public METJFlash() {
        this(true);
    }

    public boolean getVerifySignature() {
        return verifySignature;
    }

    public void setInitializeAfterReset(boolean initializeAfterReset) {
        this.initializeAfterReset = initializeAfterReset;
    }

    public boolean getInitializeAfterReset() {
        return this.initializeAfterReset;
    }

    public void setSkipOptionalMetlets(boolean skipOptionalMetlets) {
        this.skipOptionalMetlets = skipOptionalMetlets;
    }

    public boolean getSkipOptionalMetlets() {
        return this.skipOptionalMetlets;
    }

    public void setFirmwareBaudrate(int baudrate) {
        this.firmwareBaudrate = baudrate;
    }

    public int getFirmwareBaudrate() {
        return this.firmwareBaudrate;
    }

    public void setBootloaderBaudrate(int baudrate) {
        this.bootloaderBaudrate = baudrate;
    }

    public int getBootloaderBaudrate() {
        return this.bootloaderBaudrate;
    }

    public void setResponseFlushTime(int responseFlushTime) {
        this.responseFlushTime = responseFlushTime;
    }

    public int getResponseFlushTime() {
        return responseFlushTime;
    }

    /**
     * Reads the DER-encoded X.509 RSA public key from the resource beside this class, sizing the
     * buffer from available(). Any failure, including a missing resource, surfaces as a
     * RuntimeException.
     */
    private PublicKey getPublicKey() {
        try (InputStream keyIS = getClass().getResourceAsStream("public-key.der")) {
            byte[] encKey = new byte[keyIS.available()];
            DataInputStream dataIS = new DataInputStream(keyIS);
            dataIS.readFully(encKey);

            KeySpec pubKeySpec = new X509EncodedKeySpec(encKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(pubKeySpec);
        } catch (Exception e) {
            throw new RuntimeException("Unexpected error while reading public key", e);
        }
    }

    /**
     * The JSON reader sees the stream through UpdateSignatureInputStream. Every byte it parses
     * feeds the SHA256withRSA check, and the last METJ_SIG_SIZE bytes stay unread for the
     * signature itself.
     */
    private JsonObject loadAndVerify(InputStream file) throws METJFlashException {
        Signature signature;
        try {
            signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(getPublicKey());
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("Unexpected error while initializing signature object", ex);
        } catch (InvalidKeyException ex) {
            throw new RuntimeException("Unexpected error while reading public key", ex);
        }

        JsonObject obj;
        try {
            JsonReader reader = Json.createReader(new UpdateSignatureInputStream(file, signature, METJ_SIG_SIZE));
            obj = reader.readObject();
        } catch (JsonException ex) {
            throw new METJFlashException("Error reading METJ JSON object: " + ex.getMessage());
        }

        byte[] metjSigBase64;
        try {
            // The tail is read from the original stream, outside the filter, so these bytes are
            // not part of the signed data; 2 bytes are skipped before the Base64 text and 2 are
            // left after it.
            file.skip(2);
            metjSigBase64 = new byte[file.available() - 2];
            DataInputStream dataIS = new DataInputStream(file);
            dataIS.readFully(metjSigBase64);
            // Closing the DataInputStream also closes the caller's stream.
            dataIS.close();
        } catch (IOException ex) {
            throw new METJFlashException("Error reading signature from METJ file: " + ex.getMessage());
        }

        byte[] metjSig;
        try {
            metjSig = DatatypeConverter.parseBase64Binary(new String(metjSigBase64));
        } catch (IllegalArgumentException ex) {
            throw new METJFlashException("Invalid METJ signature (invalid Base64)");
        }

        try {
            // A well-formed signature that does not match the data gives false; a malformed one
            // throws SignatureException.
            if (!signature.verify(metjSig)) {
                throw new METJFlashException("METJ signature cannot be verified");
            }
        } catch (SignatureException ex) {
            throw new METJFlashException("Invalid METJ signature: " + ex.getMessage());
        }

        return obj;
    }

    /**
     * Parses the stream as JSON with no signature handling at all.
     */
    private JsonObject loadWithoutVerify(InputStream file) throws METJFlashException {
        JsonObject obj;
        try {
            JsonReader reader = Json.createReader(file);
            obj = reader.readObject();
        } catch (JsonException ex) {
            throw new METJFlashException("Error reading METJ JSON object: " + ex.getMessage());
        }
        return obj;
    }

    /**
     * The version check runs after parsing and verification. getInt throws if "metj-version" is
     * absent or not a number. On any failure, the previously loaded image stays in place, since
     * metjObj is only assigned on success.
     */
    public void load(InputStream file) throws METJFlashException {
        JsonObject obj;

        if (verifySignature) {
            obj = loadAndVerify(file);
        } else {
            obj = loadWithoutVerify(file);
        }

        int version = obj.getInt("metj-version");
        if (version >= 1 && version <= METJ_FORMAT_VERSION) {
            metjObj = obj;
            return;
        }

        throw new METJFlashException("Unsupported METJ version " + version);
    }

    /**
     * Opens the file and closes it after load(InputStream), whether or not loading fails; a close
     * failure is ignored.
     */
    public void load(File file) throws FileNotFoundException, METJFlashException {
        FileInputStream stream = new FileInputStream(file);
        try {
            load(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException ex) {
                // the file was only read, so nothing is lost
            }
        }
    }

    public void unload() {
        metjObj = null;
    }

    public boolean isLoaded() {
        return metjObj != null;
    }

    /**
     * These metadata getters read the loaded object directly, so they need a prior successful
     * load; getString throws if the key is missing.
     */
    public String getHardwareName() {
        return metjObj.getString("hardware-name");
    }

    public String getHardwareRevision() {
        return metjObj.getString("hardware-revision");
    }

    public String getFirmwareName() {
        return metjObj.getString("firmware-name");
    }

    public String getFirmwareRevision() {
        return metjObj.getString("firmware-revision");
    }

    public void setConnection(ICommConnection connection) {
        this.connection = connection;
    }

    public ICommConnection getConnection() {
        return this.connection;
    }

    /**
     * Picks the baudrates (the setter value when nonzero, otherwise the image's), builds the
     * bootloader named by "bootloader" on the shared connection and initializes it. The
     * initializeAfterReset setting wins over afterReset, which is true only when the device asked
     * for reinitialization.
     */
    private void prepareFlashing(UserInterface ui, boolean afterReset) throws CommConnectionException, METJFlashException {
        JsonObject connObj = metjObj.getJsonObject("connection");
        int fwBaudrate = firmwareBaudrate != 0 ? firmwareBaudrate : connObj.getInt("firmware-baudrate");
        int btlBaudrate = bootloaderBaudrate != 0 ? bootloaderBaudrate : connObj.getInt("bootloader-baudrate");
        Bootloader btl;
        switch (metjObj.getString("bootloader")) {
            case "MKU":
                btl = new MKUBootloader(connection);
                break;
            case "CC253X":
                btl = new CC253XBootloader(connection);
                break;
            case "ATMEL":
                btl = new ATMELBootloader(connection);
                break;
            default:
                throw new METJFlashException("Unsupported bootloader required by METJ image.");
        }

        ui.initializingBootloader();
        try {
            if (initializeAfterReset) {
                btl.initializeAfterReset(btlBaudrate);
            } else {
                if (afterReset) {
                    btl.initializeNormallyAfterReset(fwBaudrate, btlBaudrate);
                } else {
                    btl.initialize(fwBaudrate, btlBaudrate);
                }
            }
        } catch (BootloaderException ex) {
            throw new METJFlashException(ex.getMessage());
        }
        ui.initializedBootloader();

        // Only USB connections get the image's write timeout; other connection types keep their
        // own.
        if (connection instanceof UsbConnection) {
            UsbConnection usbConn = (UsbConnection) connection;
            usbConn.setSendTimeout(connObj.getInt("write-timeout"));
        }
    }

    private void prepareFlashing(UserInterface ui) throws CommConnectionException, METJFlashException {
        prepareFlashing(ui, false);
    }

    /**
     * Groups are alternatives tried in order. The first group that completes ends flashing. A
     * group cut short by a SKIP_GROUP reply moves on to the next one without reinitializing. If
     * every group is skipped, the image is rejected. A stop request from the UI also returns
     * normally.
     */
    public void flash(UserInterface ui) throws CommConnectionException, METJFlashException {
        if (!connection.isConnected()) {
            connection.connect();
        }
        prepareFlashing(ui);
        for (JsonValue metletGroup : metjObj.getJsonArray("metlets")) {
            if (flashMetletGroup(ui, (JsonArray) metletGroup)) {
                return;
            }
        }
        throw new METJFlashException("METJ file does not contain any image accepted by the bootloader.");
    }

    /**
     * Returns true when every metlet succeeded or the UI asked to stop before one, and false when
     * a metlet answered SKIP_GROUP. Numbers given to the UI and used in messages are 1-based; for
     * example, the first of 3 metlets is reported as 1 of 3.
     */
    private boolean flashMetletGroup(UserInterface ui, JsonArray metletGroup) throws CommConnectionException, METJFlashException {
        for (int i = 1; i <= metletGroup.size(); ++i) {
            if (ui.sendingMetlet(i, metletGroup.size())) {
                return true;
            }
            try {
                if (!flashMetlet(ui, metletGroup.getJsonObject(i - 1))) {
                    return false;
                }
            } catch (CommConnectionException ex) {
                throw new METJFlashException("Error sending metlet #" + i + " to device: " + ex.getErrorDescription());
            } catch (METJFlashException ex) {
                throw new METJFlashException("Error sending metlet #" + i + " to device: " + ex.getMessage());
            }
        }
        return true;
    }

    /**
     * Sends one metlet and interprets the reply; true means move on, false means skip the rest of
     * the group.
     */
    private boolean flashMetlet(UserInterface ui, JsonObject metlet) throws CommConnectionException, METJFlashException {
        // Optional metlets are skipped only when asked and only when "required" is explicitly
        // false; a missing flag counts as required.
        if (skipOptionalMetlets && !metlet.getBoolean("required", true)) {
            return true; // skip optional metlet and go to next
        }

        int readTimeout = metjObj.getJsonObject("connection").getInt("read-timeout");

        JsonArray responseArr = metlet.getJsonArray("responses");
        // The last expected response is taken as the longest, since its length sizes the receive
        // buffer that all responses share.
        JsonObject lastResponse = responseArr.getJsonObject(responseArr.size() - 1);
        byte[] data = DatatypeConverter.parseBase64Binary(metlet.getString("data"));

        int lastResponseLen;
        try {
            // length field is not mandatory
            lastResponseLen = lastResponse.getInt("length");
        } catch (Exception ex) {
            // Without "length", the decoded size of the expected data is used; for example, Base64
            // "AAE=" gives 2.
            lastResponseLen = DatatypeConverter.parseBase64Binary(lastResponse.getString("data")).length;
        }
        byte[] recvBuffer = new byte[lastResponseLen];

        // Each pass resends the whole metlet and rereads the reply from offset 0, overwriting the
        // bytes from the previous attempt.
        for (int retry = 0; retry <= METJ_CRC_RETRIES; ++retry) {
            int recvBufferOff = 0;
            ResponseCode responseCode = null;

            connection.setRecvTimeout(readTimeout);
            connection.send(data);

            // Responses are checked in order, reading only the extra bytes each one needs. With
            // lengths 1 and 4, one byte is read and compared to the first response; on a mismatch,
            // three more are read and the first 4 are compared to the second. A response's
            // "length" can exceed its data, so more bytes are read than are compared.
            for (JsonValue responseVal: responseArr) {
                JsonObject response = (JsonObject) responseVal;
                byte[] responseData = DatatypeConverter.parseBase64Binary(response.getString("data"));
                int responseReadLen = response.getInt("length",  responseData.length);
                // A response without "code" means success.
                int code = response.getInt("code", ResponseCode.SUCCESS.code);

                connection.recv(recvBuffer, recvBufferOff, responseReadLen - recvBufferOff);
                recvBufferOff = responseReadLen;

                // Only the first responseData.length bytes are compared, so empty expected data
                // matches anything.
                if (isByteArrayPrefix(recvBuffer, responseData)) {
                    responseCode = ResponseCode.fromCode(code);
                    break;
                }
            }

            // Reached when no response matched, or when the matched one carried a code fromCode
            // does not know. The received bytes, plus whatever drains before the hard timeout, go
            // into the message.
            if (responseCode == null) {
                connection.setRecvTimeout(readTimeout);
                String buffer = formatByteArray(recvBuffer);
                buffer += flushRecvBuffer(ui);
                throw new METJFlashException("Unknown bootloader response (" + buffer + ")");
            }

            // After a match, surplus bytes are drained with the flush timeout and without UI
            // callbacks.
            if (responseFlushTime != 0) {
                connection.setRecvTimeout(responseFlushTime);
                flushRecvBuffer();
            }

            switch (responseCode) {
                case SUCCESS:
                    return true;
                case CRC:
                    // The read timeout is restored because the drain above may have changed it.
                    // The line is then drained before the resend so that stale bytes do not shift
                    // the next reply.
                    connection.setRecvTimeout(readTimeout);
                    flushRecvBuffer(ui);
                    ui.retryingMetlet();
                    break;
                case SKIP_GROUP:
                    return false;
                // The bootloader is reinitialized through the after-reset path, and the metlet
                // counts as done without being resent.
                case INIT_BTL:
                    prepareFlashing(ui, true);
                    return true;
                // WRONG_HW and FULL end flashing with their description.
                default:
                    throw new METJFlashException(responseCode.description);
            }
        }
        // Reached only after four consecutive CRC replies.
        throw new METJFlashException("Giving up after " + METJ_CRC_RETRIES + " retries");
    }

    /**
     * Reads single bytes until recv() reports none or the elapsed time, in milliseconds, reaches
     * twice the receive timeout. A byte read after the deadline is dropped, because recv runs
     * before the time check. Each kept byte is returned as a space and two hex digits.
     */
    private String flushRecvBuffer() throws CommConnectionException {
        // hard limit of twice the receive timeout
        long hardTimeout = connection.getRecvTimeout() * 2;
        StringBuilder ret = new StringBuilder();
        int b;
        long startTime = System.nanoTime();
        while ((b = connection.recv()) >= 0 && ((System.nanoTime() - startTime) / 1000000) < hardTimeout) {
            ret.append(String.format(" %02X", b));
        }
        return ret.toString();
    }

    private String flushRecvBuffer(UserInterface ui) throws CommConnectionException {
        ui.flushingRecvBuffer();
        String ret = flushRecvBuffer();
        ui.flushedRecvBuffer();
        return ret;
    }

    /**
     * Compares the first prefix.length bytes of arr with prefix; an empty prefix gives true.
     */
    private boolean isByteArrayPrefix(byte[] arr, byte[] prefix) {
        if (arr.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; ++i) {
            if (arr[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Formats bytes as space-separated uppercase hex pairs; for example, {10, -1} becomes "0A FF".
     */
    private String formatByteArray(byte[] arr) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < arr.length; ++i) {
            if (i > 0) {
                ret.append(" ");
            }
            ret.append(String.format("%02X", arr[i]));
        }
        return ret.toString();
    }
}
