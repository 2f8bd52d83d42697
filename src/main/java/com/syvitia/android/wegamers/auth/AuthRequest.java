/*
 * Fetches a game auth code for the user whose id and sign key are kept in a private preferences
 * file, and reports the outcome through WeGamersIMAuth.responseAuthResult. getGameAuthInfo reads
 * both values and reports code 1 at once if either is empty. Otherwise requestAuthInfo reads
 * GAME_ID from the manifest meta-data and starts a thread. That thread builds a GET URL, fetches
 * the body with executeHttpGet and reports code 0 with an AuthInfo built from result.auth_code, or
 * code 1 on any exception. Callers get no return value; the result arrives only through the
 * callback, on whichever thread finished.
 */
package com.syvitia.android.wegamers.auth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AuthRequest {
    private static final String FILE_NAME = "coliggidfile.xml";
    public static final String IGGID_KEY_ID = "coliggid";
    public static final String IGGSignKey_KEY_ID = "coliggsignkey";

    public static String getString(Context context, String key) {
        // Gives the empty string when the key is absent, which getGameAuthInfo treats as not
        // logged in.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    // Returns the response body with each line followed by the line separator, or null on failure.
    public static String executeHttpGet(String url) {
        BufferedReader reader = null;
        try {
            HttpParams httpParams = new BasicHttpParams();
            // A 3000 ms connect timeout and a 5000 ms read timeout make a stalled server fail
            // within seconds.
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            HttpGet request = new HttpGet();
            request.setURI(new URI(url));
            reader = new BufferedReader(new InputStreamReader(client.execute(request).getEntity().getContent()));
            StringBuffer buffer = new StringBuffer("");
            String lineSeparator = System.getProperty("line.separator");
            String line;
            // The body is read whatever the HTTP status; readLine strips line endings, so each
            // line gets the system separator put back.
            while ((line = reader.readLine()) != null) {
                buffer.append(line + lineSeparator);
            }
            reader.close();
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both paths; on success the reader is already closed, and closing a
            // BufferedReader again is harmless.
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    private static String readMetaDataFromActivity(Context context)
    {
        String gameId = "";
        try
        {
            ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
            // Bundle.getInt gives 0 when GAME_ID is absent, so a missing entry yields "0" and a
            // value of 1234 yields "1234"; on NameNotFoundException the id stays empty.
            int intKey = appInfo.metaData.getInt("GAME_ID");
            Log.v("AuthRequestReceiver","readMetaDataFromActivity 1, " + intKey + ",context.getPackageName() = "+context.getPackageName());
            gameId = "" + intKey;
        }catch (PackageManager.NameNotFoundException e) {
            Log.v("AuthRequestReceiver","readMetaDataFromActivity PackageManager.NameNotFoundException" + e.getMessage());
            e.printStackTrace();
        }
        return gameId;
    }

    public void getGameAuthInfo(Context context) {
        Log.v("AuthRequestReceiver", "igg AuthRequestReceiver begin");
        try {
            String iggid = getString(context, IGGID_KEY_ID);
            String signKey = getString(context, IGGSignKey_KEY_ID);

            // Both values must be non-empty to contact the server; otherwise failure is reported
            // synchronously on the caller's thread.
            if (!iggid.isEmpty() && !signKey.isEmpty()) {
                requestAuthInfo(context, iggid, signKey);
            } else {
                Log.e("AuthRequestReceiver", "igg AuthRequestReceiver is error login: iggid is " + iggid + " signKey is " + (signKey.isEmpty() ? "empty" : "set"));
                WeGamersIMAuth.responseAuthResult(1, null);
            }
        } catch (Exception e) {
            Log.e("AuthRequestReceiver", "igg AuthRequestReceiver error:" + e.toString());
            e.printStackTrace();
        }
    }

    private void requestAuthInfo(Context context, final String iggid, final String signKey) {
        final String gameID = readMetaDataFromActivity(context);
        try {
            // Network I/O runs off the calling thread; the outer catch covers only thread creation
            // and start, and failures inside run go to the inner catch.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String appId = "YOUR_APP_ID";
                        // The system property wegamers.auth.url can replace the base URL, which
                        // must end ready for parameters, as the default does with its trailing
                        // question mark.
                        String url = System.getProperty("wegamers.auth.url", "https://login.example/permission/request?");
                        url = url + "app_id=" + appId + "&game_id=" + gameID + "&igg_id=" + iggid + "&access_key=" + signKey;
                        String responseString = executeHttpGet(url);
                        Log.v("AuthRequestReceiver", "igg AuthRequestReceiver token return " + (responseString == null ? "null" : "received"));
                        // Any exception from here on, such as a null or non-JSON body or a missing
                        // result or auth_code field, jumps to the catch and reports code 1.
                        JSONObject json = new JSONObject(responseString);
                        JSONObject result = json.getJSONObject("result");
                        String token = result.getString("auth_code");
                        Log.v("AuthRequestReceiver", "igg AuthRequestReceiver token received");
                        AuthInfo authInfo = new AuthInfo();
                        authInfo.setGameId(gameID);
                        authInfo.setGameUserId(iggid);
                        authInfo.setToken(token);
                        // The same iggid fills both the game user id and the user id.
                        authInfo.setUserIggId(iggid);
                        WeGamersIMAuth.responseAuthResult(0, authInfo);
                        Log.v("AuthRequestReceiver", "igg AuthRequestReceiver finish: iggid=" + iggid);
                        // Logs only the part before access_key, keeping the sign key out of the
                        // log.
                        Log.e("AuthRequestReceiver", "url:" + url.substring(0, url.indexOf("&access_key=")));
                    } catch (Exception e) {
                        e.printStackTrace();
                        WeGamersIMAuth.responseAuthResult(1, null);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
