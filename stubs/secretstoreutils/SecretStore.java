/*
 * Local replacement for the outside library class secretstoreutils.SecretStore: only the members
 * this project calls, built on the JDK's PBKDF2 and AES-GCM.
 */
package secretstoreutils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretStore {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 65536;

    /**
     * Encrypts plain under a key derived from the password k1 followed by k2 (order matters).
     * The result is Base64 text of salt, IV and ciphertext.
     */
    public static String CryptByPassword(String k1, String k2, String plain) {
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(salt);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(k1, k2, salt), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length).put(salt).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM or PBKDF2 not available", e);
        }
    }

    /**
     * The text CryptByPassword(k1, k2, ...) encrypted; "" for a wrong password or malformed input.
     */
    public static String DecryptByPassword(String k1, String k2, String cipherText) {
        try {
            byte[] data = Base64.getDecoder().decode(cipherText.trim());
            ByteBuffer buffer = ByteBuffer.wrap(data);
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            byte[] encrypted = new byte[data.length - SALT_LENGTH - IV_LENGTH];
            buffer.get(salt).get(iv).get(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(k1, k2, salt), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return "";
        }
    }

    private static SecretKey key(String k1, String k2, byte[] salt) throws GeneralSecurityException {
        char[] password = (k1 + "\u0000" + k2).toCharArray();
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
