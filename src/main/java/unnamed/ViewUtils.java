package unnamed;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
    /** Moves the view from any parent it has into parent at index. */
    public static void addToParent(View v, ViewGroup parent, int index) {
        detachFromParent(v);
        parent.addView(v, index);
    }

    public static void attachView(View v, ViewGroup parent) {
        parent.addView(v);
    }

    public static void detachFromParent(View v) {
        if (v != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }
}
