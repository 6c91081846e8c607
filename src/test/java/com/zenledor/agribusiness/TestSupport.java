package com.zenledor.agribusiness;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import com.zenledor.agribusiness.helper.FileUploader;

import DB.LoginDataSource;
import marketplace.ApiServer;
import model.Login;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: one server stand-in for the whole run (AppConfig reads its address once,
 * and HTTPS connections trust its certificate),
 * direct calls to it for setting data up, and waiting on the main looper for replies.
 */
final class TestSupport {
    private static int users;

    static {
        if (System.getProperty("agribusiness.server") == null) {
            ApiServer server = ApiServer.start(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(server.trust().getSocketFactory());
            System.setProperty("agribusiness.server", "127.0.0.1:" + server.port());
        }
    }

    static String server() {
        return System.getProperty("agribusiness.server");
    }

    /** Posts form fields (name, value, name, value, ...) straight to the server; returns its reply. */
    static JSONObject post(String endpoint, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) new URL("https://" + server() + "/agribusiness/api/" + endpoint).openConnection();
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

    /** Saves the user as signed in, the way UserLogin does, so that MainActivity opens with it. */
    static Login signIn(JSONObject user) throws Exception {
        Login login = new Login();
        login.setUser_id(user.getLong("user_id"));
        login.setUserName(user.getString("name"));
        login.setSession_id(user.getLong("session_id"));
        login.setToken(user.getString("token"));
        login.setTypeId(user.getInt("app_user_type_id"));
        LoginDataSource loginDataSource = new LoginDataSource(RuntimeEnvironment.getApplication());
        loginDataSource.open();
        loginDataSource.deleteUsers();
        loginDataSource.SaveUser(login);
        loginDataSource.close();
        return login;
    }

    /** Submits an ad of the user straight to the server, with the images as files; returns its id. */
    static int submitAd(JSONObject user, String title, int categoryId, int subCategoryId, double minPrice,
                        double maxPrice, File... images) throws Exception {
        FileUploader uploader = new FileUploader("https://" + server() + "/agribusiness/api/submiteditad", "UTF-8");
        String[] fields = {"user_id", user.getString("user_id"), "session_id", user.getString("session_id"),
                "token", user.getString("token"), "title", title, "category_id", String.valueOf(categoryId),
                "sub_category_id", String.valueOf(subCategoryId), "min_price", String.valueOf(minPrice),
                "max_price", String.valueOf(maxPrice), "location", "Faisalabad", "latitude", "0", "longitude", "0"};
        for (int i = 0; i < fields.length; i += 2)
            uploader.addFormField(fields[i], fields[i + 1]);
        for (File image : images)
            uploader.addFilePart("files[]", image);
        return new JSONObject(uploader.finish().get(0)).getJSONObject("data").getInt("ad_id");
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
