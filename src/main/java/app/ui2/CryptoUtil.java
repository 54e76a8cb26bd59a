/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding, where the first 16 decoded bytes
 * are the IV and the rest is ciphertext. decrypt never throws: any failure returns an object whose
 * IV and plain text are null and whose errorMessage holds the exception message.
 */
package app.ui2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {


    protected String errorMessage;
    protected String ivHex;
    protected String plainText;

    private CryptoUtil(String ivHex, String plainText, String errorMessage) {
        this.ivHex = ivHex;
        this.plainText = plainText;
        this.errorMessage = errorMessage;
    }

    final private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        final char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF avoids sign extension, so byte -1 becomes 255 and prints as "FF",
            // with the high nibble written first.
            int v = bytes[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[v >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[v & 0xF];
        }
        return new String(hex);
    }
    public static CryptoUtil decrypt(String key, String encryptedText) {
        try {
            // The check counts characters, while the key bytes below are UTF-8, so the two counts
            // agree only for ASCII keys.
            if (!isValidKeyLength(key))
                throw new Exception("Secret key's length must be 128, 192 or 256 bits");

            byte[] cipherData = android.util.Base64.decode(encryptedText, android.util.Base64.DEFAULT);

            // Input shorter than 16 decoded bytes makes this throw, and the catch below turns that
            // into an error result.
            IvParameterSpec iv = new IvParameterSpec(cipherData, 0, 16);

            SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, iv);

            // A wrong key usually fails the padding check here, and the catch also turns that into
            // an error result.
            byte[] decryptedBytes = cipher.doFinal(cipherData, 16, cipherData.length - 16);
            String plainText = new String(decryptedBytes);

            return new CryptoUtil(toHex(iv.getIV()), plainText, null);
        } catch (Throwable e) {
            e.printStackTrace();
            return new CryptoUtil(null, null, e.getMessage());
        }
    }

    public static boolean isValidKeyLength(String key) {
        boolean valid = key.length() == 16 || key.length() == 24 || key.length() == 32;
        return valid;
    }

    public String getPlainText() {
        return this.plainText;
    }

    @Override
    public String toString() {
        return this.getPlainText();
    }
}
