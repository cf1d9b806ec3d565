/*
 * Checks that a downloaded APK was signed with the same key as the running app. verifySignature
 * opens the file as a jar and requires a classes.dex entry. It then reads the public key from the
 * installed package's first signing certificate. Every file entry outside META-INF is read in full
 * and must carry certificates that verify against that key. Any missing piece, failed verification
 * or exception gives false, and the jar is closed in every case.
 */
package com.jalnelix.wdupdate.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SignatureVerifier {

    public static boolean verifySignature(Context context, File file) {
        // A null context or file, or a file not on disk, fails at once.
        if (context == null || file == null || !file.exists()) {
            return false;
        }

        Logger2.logInfo("start SignatureVerify");

        JarFile jarFile = null;

        try {
            jarFile = new JarFile(file);
            // An archive without classes.dex is rejected before any key or certificate work.
            JarEntry jarEntry = jarFile.getJarEntry("classes.dex");
            if (jarEntry == null) {
                Logger2.logError("SignatureVerify error jarEntry null");
                return false;
            }

            // The key is fetched once and reused for every entry.
            PublicKey apkPublicKey = getPublicKey(context);
            if (apkPublicKey == null) {
                Logger2.logError("check error apkPublicKey null");
                return false;
            }

            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Directories and the signature files themselves are skipped, since they carry no
                // per-entry certificates.
                if (entry.isDirectory() || name.startsWith("META-INF/")) {
                    continue;
                }

                // the entry must be read completely before its certificates are available
                readEntry(jarFile, entry);

                Certificate[] certs = entry.getCertificates();
                // A single unsigned entry is enough to reject the whole file.
                if (certs == null || certs.length == 0) {
                    Logger2.logError("SignatureVerify error certs null");
                    return false;
                }

                if (!verifyCertificates(apkPublicKey, certs)) {
                    return false;
                }
            }

            // Every checked entry verified; since classes.dex exists and is neither a directory
            // nor under META-INF, at least one entry was checked.
            return true;
        } catch (Exception e) {
            Logger2.logException(e);
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when an exception was caught above.
        return false;
    }

    private static void readEntry(JarFile jarFile, JarEntry entry) throws IOException {
        InputStream is = null;
        try {
            is = jarFile.getInputStream(entry);
            // The bytes are thrown away and the loop ends when read returns -1. If the content
            // doesn't match its signed digest, JarFile throws a SecurityException while reading,
            // and verifySignature's catch turns that into false.
            byte[] bytes = new byte[8192];
            while (is.read(bytes) > 0) {
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean verifyCertificates(Context ctx, Certificate[] chains) throws Exception {
        PublicKey apkPublicKey = getPublicKey(ctx);
        if (apkPublicKey == null) {
            Logger2.logError("check error apkPublicKey null");
            return false;
        }

        return verifyCertificates(apkPublicKey, chains);
    }

    /**
     * Each certificate in the entry's chain, walked from last to first, must verify against the
     * app's key; the first failure is logged and returns false.
     */
    private static boolean verifyCertificates(PublicKey apkPublicKey, Certificate[] chains) {
        if (chains == null || chains.length == 0) {
            return false;
        }

        for (int i = chains.length - 1; i >= 0; --i) {
            try {
                chains[i].verify(apkPublicKey);
            } catch (Exception e) {
                Logger2.logException(e);
                return false;
            }
        }

        return true;
    }

    /**
     * Parses the installed package's first signature as X.509 and returns its public key. Any
     * failure, such as a missing package or an empty signature array, is printed and gives null.
     */
    private static PublicKey getPublicKey(Context ctx) {
        if (ctx == null) {
            return null;
        }

        PublicKey publicKey = null;
        try {
            // GET_SIGNATURES fills packageInfo.signatures; only the first entry is used below.
            PackageInfo packageInfo = PrivacyProxyCall.Proxy.getPackageInfo(ctx.getPackageManager(), ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Certificate certificate = factory.generateCertificate(new ByteArrayInputStream(packageInfo.signatures[0].toByteArray()));
            publicKey = ((X509Certificate) certificate).getPublicKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publicKey;
    }

}
