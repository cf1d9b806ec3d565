// Stand-in for the patch-merge library: applies a bsdiff patch (jbsdiff) to the source APK,
// writes the output file and sends the "<package>.MERGE_RESULT" broadcast with "result_extra".
package com.jalnelix.android.lib.supdate;

import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import io.sigpipe.jbsdiff.Patch;

public class PatchMerger {

    /**
     * Returns false when the config is incomplete, or the patch is not the one named by its MD5;
     * otherwise the merge runs and its result is broadcast.
     */
    public static boolean merge(Context context, MergeConfig config) {
        if (config.patchPath == null || config.sourcePath == null || config.outputPath == null) {
            return false;
        }
        MergeResult result = new MergeResult();
        try {
            byte[] patch = Files.readAllBytes(Paths.get(config.patchPath));
            if (config.patchMd5 != null && !config.patchMd5.equalsIgnoreCase(md5(patch))) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(config.outputPath)) {
                Patch.patch(Files.readAllBytes(Paths.get(config.sourcePath)), patch, out);
            }
            result.result = 1;
        } catch (Exception e) {
            result.msg = String.valueOf(e.getMessage());
        }
        Intent intent = new Intent(context.getPackageName() + ".MERGE_RESULT");
        intent.setPackage(context.getPackageName());
        intent.putExtra("result_extra", result);
        context.sendBroadcast(intent);
        return true;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
