/*
 * Decrypts Base64-encoded AES data with a key built inside the class. Both decryptText and decrypt
 * Base64-decode their input and hand the bytes to decryptAes, which derives the key through getKey
 * and shuffleToBytes on every call. Failures are printed and turned into null, or into an empty
 * string for decryptText.
 */
package net.vallara.ads.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {


    /**
     * Returns "" when decryption fails, because decryptAes then returns null, new String(null)
     * throws NullPointerException, and the catch leaves decrypted at its initial value. The bytes
     * become text in the platform default charset.
     */
    public static String decryptText(String encryptedText) {
        String decrypted = "";
        try {
            byte[] buffer = Base64.decode(encryptedText, Base64.DEFAULT);
            byte[] result = decryptAes(buffer);
            decrypted = new String(result);
        } catch (NullPointerException e) {
        }

        return decrypted;
    }

    private static byte[] getKey() {
        String intermediate = "Iu[Ki}96TZp]pri/";
        return shuffleToBytes(intermediate);
    }

    /**
     * The input is Base64 text as bytes, such as a file's raw contents; null input returns null
     * without touching the cipher.
     */
    public static byte[] decrypt(byte[] input) {
        if (input == null) {
            return null;
        }
        byte[] raw = Base64.decode(input, Base64.DEFAULT);
        return decryptAes(raw);
    }

    /**
     * shuffle string to bytes
     */
    private static byte[] shuffleToBytes(String intermediate) {
        // Reorders four 4-character blocks so that positions 4–7 come first, then 0–3, then 12–15,
        // then 8–11; for example "ABCDEFGHIJKLMNOP" becomes "EFGHABCDMNOPIJKL". The input needs at
        // least 16 characters, and any beyond 16 are dropped.
        StringBuilder sb = new StringBuilder();
        sb.append(intermediate.subSequence(4, 8));
        sb.append(intermediate.subSequence(0, 4));
        sb.append(intermediate.subSequence(12, 16));
        sb.append(intermediate.subSequence(8, 12));
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] decryptAes(byte[] buffer) {
        try {
            byte[] key = getKey();
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            return cipher.doFinal(buffer);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }

}
