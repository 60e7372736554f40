package unnamed;

import android.text.TextUtils;

import java.util.List;

/**
 * Turns makeup items into the beauty engine's parameters: weights in item order, and the model
 * paths joined by ';'.
 */
public class MakeupUtils {
    public static boolean isPathEmpty(String path) {
        return TextUtils.isEmpty(path);
    }

    public static float[] computeWeights(List<MakeupItem> items) {
        float[] weights = new float[items.size()];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = items.get(i).weight;
        }
        return weights;
    }

    public static String getModelPaths(List<MakeupItem> items) {
        StringBuilder paths = new StringBuilder();
        for (MakeupItem item : items) {
            paths.append(paths.length() == 0 ? "" : ";").append(item.path);
        }
        return paths.toString();
    }
}
