/*
 * Stand-in for com.mob's Data (that SDK is not served): digests and the AES-128 cipher (ECB,
 * PKCS#5 padding, UTF-8 text) of the community protocol.
 */
package com.mob.tools.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Data {
    /** The 16 bytes of the MD5 digest of text's UTF-8 bytes. */
    public static byte[] rawMD5(String text) throws Throwable {
        return MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
    }

    /** The MD5 digest of the file's content, in lower-case hex. */
    public static String MD5(File file) throws Throwable {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                md5.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The CRC-32 of data, in lower-case hex. */
    public static String CRC32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return Long.toHexString(crc.getValue());
    }

    public static byte[] AES128Encode(byte[] key, String text) throws Throwable {
        return aes(Cipher.ENCRYPT_MODE, key, text.getBytes("utf-8"));
    }

    public static byte[] AES128Decode(byte[] key, byte[] data) throws Throwable {
        return aes(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Throwable {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
