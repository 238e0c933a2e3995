package plus.sbs.SimplePlus;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request encryption the shop's server speaks: AES/CBC with a fixed key and IV, carried as
 * hex text. The app encrypts each request's data and decrypts each reply with it.
 */
public class CipherUtil {
    /**
     * 16 ASCII characters, so 16 bytes and AES-128. Key and IV must match the server's byte for
     * byte, or nothing decrypts on either side.
     */
    private static final byte[] KEY = "SimplePlusAesKey".getBytes(StandardCharsets.US_ASCII);
    /**
     * Also 16 bytes, one AES block. CBC rejects an IV of any other length.
     */
    private static final byte[] IV = "SimplePlusAesIv.".getBytes(StandardCharsets.US_ASCII);
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Cipher cipher(int mode) throws Exception {
        // A fresh Cipher per call, so no caller shares another's cipher state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    public byte[] encrypt(String text) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Hex text of the bytes, the form in which encrypted data travels. */
    public static String encode(byte[] data) {
        // Two hex digits per byte: {0x3A, 0xF0} becomes "3af0".
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The & 0xF drops the sign bits that >> carries in from a negative byte, so the index
            // stays 0..15.
            out[2 * i] = HEX[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return new String(out);
    }

    /** Decrypts the hex text that {@link #encode} made of encrypted bytes. */
    public byte[] decrypt(String hex) throws Exception {
        String text = hex.trim();
        // An odd length drops its last digit. A pair that is not hex throws NumberFormatException.
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Parsing through int and then casting maps "f0" (240) to the byte -16.
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        // Bad padding or a length that is not whole blocks throws here, not in the caller.
        return cipher(Cipher.DECRYPT_MODE).doFinal(data);
    }
}
