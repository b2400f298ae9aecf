/*
 * Decrypts a stream with AES under a fixed key built from a UTF-8 string, feeding the input
 * through the cipher in 8192-byte reads and writing the plaintext as it comes.
 */
package com.fenrilix.clouddrive.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the files that the app keeps encrypted on disk.
 */
public class EncryptionUtils {
    public static final String ALGORITHM = "AES";
    public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /**
     * 16 bytes in UTF-8: an AES-128 key.
     */
    public static final String KEY = "clouddrive-local";

    private static final int BUFFER_SIZE = 8192;

    /**
     * Streams in through the cipher into out, and closes both.
     */
    public static void decrypt(InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // update can hold back a partial block and return null or fewer bytes than it got;
                // with PKCS5 padding the last block is kept until doFinal, which strips the
                // padding and throws where the input is not whole, padded blocks.
                byte[] plain = cipher.update(buffer, 0, read);
                if (plain != null) {
                    out.write(plain);
                }
            }
            out.write(cipher.doFinal());
        } finally {
            in.close();
            out.close();
        }
    }
}
