package org.cylerix.dk.qrdog.shared;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password encryption of code texts: PBKDF2 derives an AES key from the password and a random
 * salt, AES/GCM encrypts with a random IV. The output is Base64 of salt + IV + cipher text, so it
 * fits in a code; GCM's tag makes a wrong password fail instead of giving garbage.
 */
public class QrDogEncryption {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    private static SecretKeySpec deriveKey(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /** Returns the Base64 cipher text of text, or null if encryption is not possible. */
    public static String encrypt(String text, String password) {
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(salt);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
            byte[] out = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length];
            System.arraycopy(salt, 0, out, 0, SALT_LENGTH);
            System.arraycopy(iv, 0, out, SALT_LENGTH, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, SALT_LENGTH + IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Returns the plain text, or null on a wrong password or a broken cipher text. */
    public static String decrypt(String cipherText, String password) {
        try {
            byte[] in = Base64.decode(cipherText.trim(), Base64.DEFAULT);
            if (in.length <= SALT_LENGTH + IV_LENGTH) {
                return null;
            }
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(in, 0, salt, 0, SALT_LENGTH);
            System.arraycopy(in, SALT_LENGTH, iv, 0, IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(in, SALT_LENGTH + IV_LENGTH, in.length - SALT_LENGTH - IV_LENGTH);
            return new String(plain, UTF8);
        } catch (Exception e) {
            return null;
        }
    }
}
