/*
 * Sends one form-encoded POST per call on a new thread and reports through IGGRequestListener on
 * the main looper. The worker tries once, or twice when useRetry is set, and retries only I/O
 * failures. An HTTP status of 400 or more ends the loop at once with HTTP_STATUS_ERROR. A body
 * that arrives is parsed as JSON. The listener gets the exception, the parsed object (null on any
 * error) and the raw body (null unless one was read).
 */
package com.syvitia.sdk.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvitia.sdk.error.IGGException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a form to the game's CGI server off the caller's thread and hands the answer to the
 * listener on the main thread.
 */
public class IGGCGIRequestRetryService {
    private static final String TAG = "IGGCGIRequest";

    /** No answer from the server. */
    public static final String NETWORK_ERROR = "4000";
    /** The server answered with an HTTP error status. */
    public static final String HTTP_STATUS_ERROR = "5000";
    /** The body is not JSON. */
    public static final String RESPONSE_FORMAT_ERROR = "5001";

    private static final int TIMEOUT_MS = 10000;

    /**
     * Read by the worker thread, so set it before calling postCGIGeneralRequest.
     */
    private boolean useRetry;

    public void setUseRetry(boolean useRetry) {
        this.useRetry = useRetry;
    }

    public void postCGIGeneralRequest(final String url, final Map<String, String> params,
            final IGGRequestListener listener) {
        // Made on the calling thread but bound to the main looper, so the listener runs on the
        // main thread whichever thread calls.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                IGGException exception = IGGException.noneException();
                JSONObject json = null;
                String body = null;
                // Total tries, not extra ones: 1 without retry, 2 with it.
                int attempts = useRetry ? 2 : 1;
                // The loop ends once a body arrives or an exception is set. Trace with retry:
                // attempt 1 throws IOException and sets nothing, since 1 is not 2. Attempt 2 then
                // either sets body or sets NETWORK_ERROR.
                for (int attempt = 1; body == null && exception.isNone(); attempt++) {
                    try {
                        body = post(url, params);
                    } catch (HttpStatusException e) {
                        exception = IGGException.exception(HTTP_STATUS_ERROR);
                    } catch (IOException e) {
                        // Every failed network attempt is logged, including the final one that
                        // turns into NETWORK_ERROR.
                        Log.w(TAG, url + " attempt " + attempt + ": " + e.getMessage());
                        if (attempt == attempts) {
                            exception = IGGException.exception(NETWORK_ERROR);
                        }
                    }
                }
                // Skipped when the loop ended with an error, which leaves json null.
                if (body != null) {
                    try {
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        // body stays set here, so the listener still gets the raw text together
                        // with RESPONSE_FORMAT_ERROR.
                        exception = IGGException.exception(RESPONSE_FORMAT_ERROR);
                    }
                }
                // Final copies let the anonymous Runnable capture the loop's changing locals.
                final IGGException result = exception;
                final JSONObject resultJSON = json;
                final String resultBody = body;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIGGRequestFinished(result, resultJSON, resultBody);
                    }
                });
            }
        }).start();
    }

    /**
     * Throws HttpStatusException for status 400 or more, and a plain IOException for connect,
     * write, read or timeout failures.
     */
    private static String post(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A separator goes before every pair except the first. For example, a=1 and b="x y"
            // give a=1&b=x+y. Pair order follows the map's iteration order.
            if (form.length() > 0) {
                form.append('&');
            }
            // A null value is sent as an empty value, for example "reg_id=".
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds each. A timeout throws an IOException subclass, so it counts as a
            // network failure and may be retried.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Encoded before the length is set, so the fixed length counts UTF-8 bytes, not
            // characters.
            byte[] body = form.toString().getBytes("UTF-8");
            // A fixed length also keeps the connection from resending the form on its own.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Reading the status first lets error statuses skip getInputStream, which throws on
            // them.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new HttpStatusException(status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // Decoded only after all bytes are collected, so a multi-byte character split across
            // two chunks stays whole.
            return bytes.toString("UTF-8");
        } finally {
            // Runs on success and on every throw, releasing the connection either way.
            connection.disconnect();
        }
    }

    /**
     * Its own type keeps status errors apart from network failures, so the worker can skip
     * retrying them.
     */
    private static class HttpStatusException extends IOException {
        HttpStatusException(int status) {
            super("HTTP " + status);
        }
    }

    /**
     * Called once per request, on the main thread.
     */
    public interface IGGRequestListener {
        void onIGGRequestFinished(IGGException exception, JSONObject responseJSON, String response);
    }
}
