/*
 * Process-wide singleton that collects one viewport, one projection matrix and a list of named
 * model/MVP matrix pairs, then serializes them to JSON. setViewAndProjection must receive a
 * 4-element viewport and a 16-element projection before toJson produces anything but "{}".
 * addModel appends entries and clear resets everything. The single projection is copied into every
 * model object of the output.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ArSceneData {
    static class Holder {
        /**
         * Created lazily by the holder idiom: Holder is loaded, and the instance built, only when
         * getInstance first touches it.
         */
        public static ArSceneData instance = new ArSceneData();

        private Holder() {
        }
    }

    public static ArSceneData getInstance() {
        return Holder.instance;
    }

    private int[] viewport = null;
    private float[] projection = null;

    class ModelEntry {
        String name;
        float[] modelMatrix;
        float[] mvpMatrix;

        private ModelEntry() {
        }
    }

    private ArrayList<ModelEntry> models = new ArrayList<>();

    private ArSceneData() {
    }

    void setViewAndProjection(int[] viewport, float[] projection) {
        // Any wrong length discards both arrays, so toJson then returns "{}"; e.g. a 3-element
        // viewport also clears a previously valid projection.
        if (viewport.length != 4 || projection.length != 16) {
            this.viewport = null;
            this.projection = null;
        } else {
            this.viewport = viewport;
            this.projection = projection;
        }
    }

    public int[] getViewport() {
        return viewport;
    }

    /**
     * marker的模型矩阵，以及相乘之后的矩阵
     */
    void addModel(float[] model, float[] mvp, String name) {
        // Entries are silently dropped unless both matrices are non-null 4x4 (16 floats); repeated
        // names are kept as separate entries.
        if (model == null || model.length != 16 || mvp == null || mvp.length != 16) {
            return;
        }

        // Null or empty names fall back to the default key "arModel".
        String key = TextUtils.isEmpty(name) ? "arModel" : name;

        ModelEntry info = new ModelEntry();
        info.modelMatrix = model;
        info.mvpMatrix = mvp;
        info.name = key;

        models.add(info);
    }

    void clear() {
        viewport = null;
        projection = null;
        models.clear();
    }

    String toJson() {

        String json = "{}";

        if (null == viewport || null == projection) {
            return json;
        }

        // Output shape is {"viewport":[4
        // ints],"models":[{"name","projection","modelmatrix","mvprojection"},...]}; with no
        // models, "models" is an empty array.
        JSONObject object = new JSONObject();
        JSONArray modelsJson = new JSONArray();

        try {
            object.put("viewport", toJsonArray(viewport));

            for (int i = 0; i < models.size(); ++i) {
                JSONObject modelJson = new JSONObject();
                modelJson.put("name", models.get(i).name);
                // The shared projection is written into each model object, so all entries carry
                // identical projection values.
                modelJson.put("projection", toJsonArray(projection));
                modelJson.put("modelmatrix", toJsonArray(models.get(i).modelMatrix));
                modelJson.put("mvprojection", toJsonArray(models.get(i).mvpMatrix));

                modelsJson.put(modelJson);
            }

            object.put("models", modelsJson);

        } catch (Exception e) {
            e.getMessage();
            // Any failure while building discards the partial object and yields "{}".
            return json;
        }

        json = object.toString();

        return json;
    }

    private JSONArray toJsonArray(int[] arr) throws JSONException {
        JSONArray array = new JSONArray();
        if (arr != null) {
            for (int value : arr) {
                array.put(value);
            }
        }

        return array;
    }

    private JSONArray toJsonArray(float[] arr) throws JSONException {
        JSONArray array = new JSONArray();
        if (arr != null) {
            for (float value : arr) {
                array.put(value);
            }
        }

        return array;
    }
}
