package com.jalnelix.wdupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.download.DownloadListener;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Shared by the tests: the app, a local update server and waiting on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A local server that the update client is pointed at. Each test also gets a new data folder,
     * while FileProvider keeps the folders it saw first: its cache is emptied here.
     */
    public static MockWebServer server() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        MockWebServer server = new MockWebServer();
        server.start();
        System.setProperty("thor.baseUrl", server.url("/").toString());
        return server;
    }

    public static MockResponse answer(String versionName, int updateType, String apkUrl) throws Exception {
        return new MockResponse().setBody(new JSONObject().put("versionName", versionName)
                .put("updateType", updateType).put("apkUrl", apkUrl).put("apkSize", 10)
                .put("title", "t").put("description", "d").toString());
    }

    public static UpdateResponse response(String apkUrl, String md5, int updateType) {
        UpdateResponse response = new UpdateResponse();
        response.apkUrl = apkUrl;
        response.md5 = md5;
        response.versionName = "2.0.0";
        response.updateType = updateType;
        return response;
    }

    private static KeyStore.PrivateKeyEntry key(String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(TestSupport.class.getResourceAsStream("/keys.p12"), "password".toCharArray());
        return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection("password".toCharArray()));
    }

    /** The installed app is signed with the key "app" of keys.p12, and its APK is given. */
    public static void installedApp(byte[] apk) throws Exception {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new Signature[]{new Signature(key("app").getCertificate().getEncoded())};
        File source = new File(app().getCacheDir(), "installed.apk");
        Files.write(source.toPath(), apk);
        info.applicationInfo.sourceDir = source.getPath();
    }

    /** An APK holding classes.dex with the given text, signed with alias's key (or unsigned when null). */
    public static byte[] apk(String alias, String dex) throws Exception {
        File zip = File.createTempFile("unsigned", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(dex.getBytes(StandardCharsets.UTF_8));
        }
        if (alias == null) {
            return Files.readAllBytes(zip.toPath());
        }
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        try (ZipFile file = new ZipFile(zip)) {
            new JarSigner.Builder(key(alias)).build().sign(file, signed);
        }
        return signed.toByteArray();
    }

    public static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** The next install (ACTION_VIEW) that the app started, or null. */
    public static Intent nextInstall() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The download listener's calls are added to events: "start", "N%" and "CODE PATH". */
    public static void recordDownloads(List<String> events) {
        WdUpdate.getInstance().setDownloadListener(new DownloadListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(int progress) {
                events.add(progress + "%");
            }

            @Override
            public void onError(int code, String msg) {
                events.add("error");
            }

            @Override
            public void onComplete(int code, String path) {
                events.add(code + " " + path);
            }
        });
    }

    /** Whether a thread of the update client is still waiting for the server's answer. */
    public static boolean askingServer() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("thor-"));
    }

    /** Runs the main looper until the update client's threads have handed on their answers. */
    public static void awaitAnswers() {
        await(() -> !askingServer());
        await(() -> true);
    }

    /** Runs the main looper until done holds, failing after 10 seconds. */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
