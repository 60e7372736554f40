/*
 * Uses Android's Uri, so a name repeated in the query keeps only its first value, and a url
 * without a query gives an empty map.
 */
package unnamed;

import android.net.Uri;

import java.util.HashMap;

/**
 * The query parameters of a url, decoded.
 */
public class UrlParser {
    public static HashMap<String, String> parseParams(String url) {
        HashMap<String, String> params = new HashMap<>();
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }
}
