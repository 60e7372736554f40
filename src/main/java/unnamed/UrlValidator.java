package unnamed;

import android.net.Uri;
import android.text.TextUtils;

public class UrlValidator {
    /** True unless the url is an http(s) url with a host. */
    public static boolean isInvalid(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        Uri uri = Uri.parse(url);
        return !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || TextUtils.isEmpty(uri.getHost());
    }
}
