package com.syvitia.sdk;

/**
 * Builds the URLs of the game's CGI server. The base is a setting: the game, or a run on this
 * machine, points it at its server.
 */
public class IGGURLHelper {
    private static String CGIBaseURL = "https://cgi.example";

    public static void setCGIBaseURL(String url) {
        CGIBaseURL = url;
    }

    public static String getCGIURL(String path) {
        return CGIBaseURL + path;
    }
}
