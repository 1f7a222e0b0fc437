package com.braretec.lib.METJFlash;

import com.braretec.lib.firmware.CRC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * METJ images for the tests, for the identity of the device stand-in.
 */
class TestImages {

    /**
     * A bootloader frame: command, payload, CRC low and high.
     */
    static byte[] frame(int command, String payload) {
        byte[] ret = (" " + payload + "  ").getBytes(StandardCharsets.ISO_8859_1);
        ret[0] = (byte) command;
        int crc = CRC.get(ret, 0, ret.length - 2);
        ret[ret.length - 2] = (byte) crc;
        ret[ret.length - 1] = (byte) (crc >> 8);
        return ret;
    }

    /**
     * The stand-in's WRITE frame, which appends data to its flash.
     */
    static byte[] write(String data) {
        return frame(0x02, (char) data.length() + data);
    }

    static byte[] reply(int command, int returnCode) {
        return frame(command | 0x80, String.valueOf((char) returnCode));
    }

    /**
     * A metlet sending data; responses are pairs of reply bytes and code.
     */
    static String metlet(byte[] data, Object... responses) {
        StringBuilder ret = new StringBuilder("{\"data\":\"" + base64(data) + "\",\"responses\":[");
        for (int i = 0; i < responses.length; i += 2) {
            ret.append(i > 0 ? "," : "").append("{\"data\":\"").append(base64((byte[]) responses[i]))
                    .append("\",\"code\":").append(responses[i + 1]).append("}");
        }
        return ret + "]}";
    }

    static String group(String... metlets) {
        return "[" + String.join(",", metlets) + "]";
    }

    static String image(int version, String bootloader, String... groups) {
        return "{\"metj-version\":" + version + ",\"hardware-name\":\"DEMO-READER\",\"hardware-revision\":\"0120\","
                + "\"firmware-name\":\"DEMO-FW\",\"firmware-revision\":\"0315\",\"bootloader\":\"" + bootloader + "\","
                + "\"connection\":{\"firmware-baudrate\":115200,\"bootloader-baudrate\":115200,\"read-timeout\":300,"
                + "\"write-timeout\":300},\"metlets\":[" + String.join(",", groups) + "]}";
    }

    /**
     * The signed file: the JSON text, CR LF, the Base64 signature of the text, CR LF. The private
     * key belongs to the development key pair whose public half the library ships.
     */
    static byte[] sign(String json) throws Exception {
        byte[] key = TestImages.class.getResourceAsStream("private-key.der").readAllBytes();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        signature.update(json.getBytes());
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        ret.write(json.getBytes());
        ret.write(("\r\n" + base64(signature.sign()) + "\r\n").getBytes());
        return ret.toByteArray();
    }

    static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
