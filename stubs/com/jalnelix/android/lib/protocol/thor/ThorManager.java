// Stand-in for the Thor protocol client library. A service is a proxy of an interface whose
// methods carry @ThorApi and take (request, ThorCallback<T>). A call is an HTTP GET of
// <thor.baseUrl><name>, the request's public fields as query parameters; the JSON answer is
// decoded into T's public fields and handed to onSuccess on the main thread, or onFailure on an
// error. The system property thor.baseUrl sets the server (default http://127.0.0.1:8000/).
package com.jalnelix.android.lib.protocol.thor;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ThorManager {
    private static final ThorManager instance = new ThorManager();
    private final OkHttpClient client = new OkHttpClient();

    public static ThorManager getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> {
                    ThorApi api = method.getAnnotation(ThorApi.class);
                    if (api == null) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    Type type = ((ParameterizedType) method.getGenericParameterTypes()[1]).getActualTypeArguments()[0];
                    ThorCallback<Object> callback = (ThorCallback<Object>) args[1];
                    new Thread(() -> call(api, args[0], (Class<?>) type, callback), "thor-" + api.name()).start();
                    return null;
                });
    }

    private void call(ThorApi api, Object request, Class<?> type, ThorCallback<Object> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            Uri.Builder url = Uri.parse(System.getProperty("thor.baseUrl", "http://127.0.0.1:8000/")
                    + api.name()).buildUpon();
            for (Field field : request.getClass().getFields()) {
                url.appendQueryParameter(field.getName(), String.valueOf(field.get(request)));
            }
            try (Response response = client.newCall(new Request.Builder().url(url.build().toString()).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IllegalStateException("HTTP " + response.code());
                }
                String body = response.body().string().trim();
                Object data = body.isEmpty() || body.equals("null") ? null : decode(new JSONObject(body), type);
                ThorStatus status = new ThorStatus(response.code());
                main.post(() -> callback.onSuccess(status, data));
            }
        } catch (Exception e) {
            main.post(() -> callback.onFailure(new ThorException(api.name() + ": " + e.getMessage(), e)));
        }
    }

    private static Object decode(JSONObject json, Class<?> type) throws Exception {
        Object data = type.getDeclaredConstructor().newInstance();
        for (Field field : type.getFields()) {
            String name = field.getName();
            if (Modifier.isStatic(field.getModifiers()) || !json.has(name) || json.isNull(name)) {
                continue;
            }
            Class<?> t = field.getType();
            if (t == int.class) {
                field.setInt(data, json.getInt(name));
            } else if (t == long.class) {
                field.setLong(data, json.getLong(name));
            } else if (t == boolean.class) {
                field.setBoolean(data, json.getBoolean(name));
            } else {
                field.set(data, json.getString(name));
            }
        }
        return data;
    }
}
