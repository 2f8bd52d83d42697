package com.syvitia.android.wegamers.auth;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES on the first 8 bytes of the key; the cipher text is written as hex, so it can stand in a URI.
 */
public class DesUtils {
    private final Cipher encryptCipher;

    public DesUtils(String key) throws Exception {
        encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
    }

    public String encrypt(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : encryptCipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
