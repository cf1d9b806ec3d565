/*
 * Computes a file's MD5 as lower-case hex and checks it against an expected digest, ignoring case;
 * both verify overloads end in getMd5, and a null file, empty input or read error gives false or
 * null rather than an exception.
 */
package com.jalnelix.wdupdate.lib.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 文件md5计算与校验
 */
public class Md5Utils {

    public static boolean verifyMd5(File file, String md5) {
        if (file == null || TextUtils.isEmpty(md5)) {
            return false;
        }
        // getMd5 gives null on a read error, and equalsIgnoreCase(null) is false, so an unreadable
        // file never verifies.
        return md5.equalsIgnoreCase(getMd5(file.getAbsolutePath()));
    }

    public static boolean verifyMd5(String path, String md5) {
        return !TextUtils.isEmpty(path) && verifyMd5(new File(path), md5);
    }

    /**
     * Returns the lower-case hex MD5 of the file, or null when it can't be read.
     */
    public static String getMd5(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // The file is hashed in 8 KB chunks, so it is never held in memory whole.
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so byte 0x0a gives "0a" and the result is always 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger2.logException(e);
            return null;
        } finally {
            // Runs after both success and failure, so the input is closed on every path.
            UpdateFileUtil.closeStreams(in, null);
        }
    }
}
