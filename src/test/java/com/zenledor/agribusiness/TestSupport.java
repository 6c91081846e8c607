package com.zenledor.agribusiness;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import marketplace.ApiServer;

import org.json.JSONObject;

/**
 * Shared by the tests: one server stand-in for the whole run (AppConfig reads its address once),
 * direct calls to it for setting data up, and waiting on the main looper for replies.
 */
final class TestSupport {
    private static int users;

    static {
        if (System.getProperty("agribusiness.server") == null)
            System.setProperty("agribusiness.server", "127.0.0.1:" + ApiServer.start(0).port());
    }

    static String server() {
        return System.getProperty("agribusiness.server");
    }

    /** Posts form fields (name, value, name, value, ...) straight to the server; returns its reply. */
    static JSONObject post(String endpoint, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + server() + "/agribusiness/api/" + endpoint).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(reply);
        }
        return new JSONObject(reply.toString("UTF-8"));
    }

    /** Registers a new user and logs in; returns the login's data. */
    static JSONObject newUser() throws Exception {
        String email = "user" + (++users) + "." + System.nanoTime() + "@farm.test";
        post("register", "email", email, "password", "password1", "app_user_type_id", "3");
        JSONObject data = post("login", "email", email, "password", "password1").getJSONObject("data");
        return data.put("password", "password1");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
