package com.jalnelix.wdupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.jalnelix.wdupdate.lib.update.UpdateResponse;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Shared by the tests: the app, a local update server and waiting on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A local server that the update client is pointed at. */
    public static MockWebServer server() throws IOException {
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

    /** Runs the main looper until the update client's threads have handed on their answers. */
    public static void awaitAnswers() {
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("thor-")));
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
