/*
 * MD5 digests as lower-case hex, of a file's bytes or of a string's UTF-8 bytes.
 */
package com.bytedance.hotifx.patch.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestUtils {

    /**
     * Reads the whole file into memory before hashing; a read failure becomes an
     * IllegalStateException naming the absolute path.
     */
    public static String md5Hex(File file) {
        try {
            return md5Hex(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new IllegalStateException("read " + file.getAbsolutePath() + " failed. " + e.getMessage());
        }
    }

    public static String md5Hex(String text) {
        return md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // Two digits per byte, with negative bytes printed unsigned (-1 gives "ff"), so
                // the 16-byte MD5 digest yields 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
