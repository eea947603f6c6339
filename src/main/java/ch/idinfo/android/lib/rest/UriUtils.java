/*
 * Builds server URLs from one static base and normalises addresses that users type. initBaseUri
 * must run first. It strips a trailing slash and appends "/r", and the other builders join text
 * onto that base or onto its root, which is the base without its final "r".
 */
package ch.idinfo.android.lib.rest;

import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Centralises creation of URIs.
 * 
 */
public class UriUtils {
    public static String BASE_URI;

    public static void initBaseUri(String uri) {
        BASE_URI = uri;
        // make sure we don't end with /
        if (BASE_URI.endsWith("/")) {
            BASE_URI = BASE_URI.substring(0, BASE_URI.length() - 1);
        }
        // make sure we end with /r
        if (!BASE_URI.endsWith("/r")) {
            BASE_URI = BASE_URI + "/r";
        }
        Log.i("moblib", "URI: " + BASE_URI);
    }

    public static String strForRoot() {
        return BASE_URI.substring(0, BASE_URI.length() - 1);
    }

    public static String strForApp(String uri) {
        return strForRoot() + "app/" + uri;
    }

    public static String strForWellKnown(String uri) {
        return strForRoot() + ".well-known/" + uri;
    }

    public static String strFor(String uri) {
        return BASE_URI + uri;
    }

    public static URI uriFor(String uri) {
        return URI.create(BASE_URI + uri);
    }

    /**
     * Normalises the given text into an http(s) URL.
     */
    public static String startWithHttp(CharSequence text) {
        String s = trimToNull(text);
        if (!TextUtils.isEmpty(s)) {
            if (!s.toLowerCase().startsWith("http://") && !s.toLowerCase().startsWith("https://")) {
                Pattern p = Pattern.compile("^(http[s]?)\\W+(.+)$");
                Matcher m = p.matcher(s);
                if (m.matches()) {
                    s = m.group(1) + "://" + m.group(2);
                } else {
                    int startIndex = s.indexOf("://");
                    if (startIndex != -1) {
                        s = s.substring(startIndex + 3);
                    }
                    if (s.toLowerCase().startsWith("localhost")) {
                        s = "http://" + s;
                    } else {
                        s = "https://" + s;
                    }
                }
            }
        }
        return s;
    }

    private static String trimToNull(CharSequence str) {
        String s = (str == null) ? null : str.toString().trim();
        return !TextUtils.isEmpty(s) ? s : null;
    }

}
