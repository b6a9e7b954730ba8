package com.brilanex.app_sdk.model;

import app.sdk.marker.server.ServerConfig;

import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.FileTools;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking HTTP calls to the content server; run them off the UI thread.
 */
public class WebHelper {
    public static final String TAG = "WebHelper";
    public static final int TIMEOUT_MS = 15000;
    public static final WebHelper instance = new WebHelper();

    public final Gson gson = new Gson();

    /**
     * The body of the last response, null when the request failed.
     */
    public static class WebResponse {
        public String result;
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * GET: fills response with the body. Throws for a failed connection or a
     * status other than 2xx.
     */
    public void fetch(WebResponse response, String url) throws IOException {
        response.result = null;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            response.result = read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * POST: sends the body and returns the response text.
     */
    public String post(String url, String contentType, InputStream body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                FileTools.copy(body, out);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Uploads a file to the content server under the given name. Returns the URL it is stored
     * at, or null when the upload failed.
     */
    public String uploadFile(String name, File file) {
        try (InputStream in = new FileInputStream(file)) {
            String url = ServerConfig.getBaseUrl() + "/upload/" + URLEncoder.encode(name, "UTF-8");
            return post(url, "application/octet-stream", in).trim();
        } catch (Exception e) {
            Log.error(TAG, "uploadFile failed: " + name, e);
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileTools.copy(input, out);
            return out.toString("UTF-8");
        }
    }
}
