/*
 * Wraps HTTP calls to the URL shortener web API, made over HttpURLConnection. The three public
 * request methods all go through request. It picks GET or POST by whether a body is given, adds an
 * Authorization header when a token is given, and reads the whole response as UTF-8 text. The
 * system property named by ROOT_PROPERTY is read on every call, so setting or clearing it
 * redirects requests from then on. isValidUrl lets callers reject input before any request is
 * made.
 */
package com.fenraren.net;

import android.content.Context;
import android.util.Patterns;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the URL shortener web API: shortens, expands and lists the history of links.
 */
public final class APIManager {
    private static final String API_ROOT = "https://www.googleapis.com";
    /**
     * When this system property is set, its value replaces the root https://www.googleapis.com of
     * every request, so the app can be pointed at another server.
     */
    public static final String ROOT_PROPERTY = "urlshortener.root";
    private static final String HISTORY_URL = API_ROOT + "/urlshortener/v1/url/history";

    private APIManager()
    {
    }

    /**
     * True for a web link; false for null, empty text and text that is no link.
     */
    public static boolean isValidUrl(String url)
    {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * GETs the url and returns the response body.
     */
    public static String expandRequest(String url) throws IOException
    {
        return request(url, null, null);
    }

    /**
     * POSTs the resource as JSON and returns the response body. The stored auth token, if any,
     * goes along so the link joins that account's history.
     */
    public static String shortRequest(Context context, String url, JSONObject resource)
            throws IOException
    {
        // Reads the same preferences file and key that the account choice writes; with no stored
        // token, the POST goes out without an Authorization header.
        String token = context.getSharedPreferences("getshort.preferences", Context.MODE_PRIVATE)
                .getString("authToken", null);
        return request(url, token, resource.toString());
    }

    /**
     * GETs the history of the account that the token belongs to.
     */
    public static String historyRequest(String token) throws IOException
    {
        return request(HISTORY_URL, token, null);
    }

    /**
     * Sends a GET, or a POST of the JSON body when there is one, and returns the response body.
     * An HTTP error status throws, as does a network failure.
     */
    private static String request(String url, String token, String body) throws IOException
    {
        String root = System.getProperty(ROOT_PROPERTY);
        // Only URLs that begin with API_ROOT are rewritten; any other link passed to expandRequest
        // goes out unchanged.
        if (root != null && url.startsWith(API_ROOT))
            url = root + url.substring(API_ROOT.length());

        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        try
        {
            if (token != null)
                connection.setRequestProperty("Authorization", "GoogleLogin auth=" + token);
            if (body != null)
            {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The try block closes the output stream before getResponseCode, which ends the
                // request body first.
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it has not gone yet. For a 404, the check below
            // throws IOException "HTTP 404 from ...", so callers never see an error body.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException("HTTP " + status + " from " + url);
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1, so a body of any length is
                // kept whole before it is decoded.
                for (int n; (n = in.read(buffer)) != -1;)
                    result.write(buffer, 0, n);
                return result.toString("UTF-8");
            }
        }
        finally
        {
            // Runs on success and on every throw above, including the one from the status check.
            connection.disconnect();
        }
    }
}
