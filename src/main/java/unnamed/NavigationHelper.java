package unnamed;

import android.content.Intent;
import android.net.Uri;

/**
 * Screens are launched with a data uri that carries the page flag as the query parameter
 * "pageFlag" next to "url", e.g. tmall://page.tm/ar?pageFlag=ARSQ&url=http%3A%2F%2F...
 */
public class NavigationHelper {
    public static boolean isPageFlagMatched(Intent intent, String flag) {
        Uri data = intent.getData();
        return data != null && flag.equals(data.getQueryParameter("pageFlag"));
    }
}
