/*
 * A StreamFilter that wraps streams in DES encryption and decryption with one fixed 8-byte key.
 * Output wrapping encrypts and input wrapping decrypts, so both ends must use the same key.
 * getMode derives a number from the key bytes.
 */
package com.dalvolix.discovery;

import com.dalvolix.service.StreamFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class DesStreamCipher implements StreamFilter {

    // placeholder key
    private final static byte defaultKey[] = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 };
    private final byte[] key;

    public DesStreamCipher() {
        this(defaultKey);
    }

    protected DesStreamCipher(byte[] key) {
        // Cloning stops later changes to the caller's array from altering the key.
        this.key = key.clone();
    }

    @Override
    public int getMode() {
        // Sums the signed key bytes and returns the absolute value; the default key gives 1 + 2 +
        // … + 8 = 36.
        int mode = 0;
        for (byte b : key) {
            mode += b;
        }
        return Math.abs(mode);
    }

    @Override
    public InputStream wrapInput(InputStream is) throws IOException {
        InputStream re;
        try {

            SecretKeySpec ks = new SecretKeySpec(key, "DES");
            // The bare name "DES" leaves the mode and padding to the provider's defaults.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, ks);
            re = new CipherInputStream(is, cipher);

        } catch (Exception ex) {
            // Any setup failure, such as an unavailable algorithm or an invalid key, surfaces as
            // an IOException with no message or cause.
            throw new IOException();
        }
        return re;
    }

    @Override
    public OutputStream wrapOutput(OutputStream os) throws IOException {
        OutputStream re;
        try {

            SecretKeySpec ks = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, ks);
            re = new CipherOutputStream(os, cipher);

        } catch (Exception ex) {
            throw new IOException();
        }
        return re;
    }

}
