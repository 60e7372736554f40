/*
 * A single shared instance serves the app. The mirror screen attaches itself and later detaches,
 * and applyMakeup works only while a screen is attached. Each model is resolved either at once
 * from a stored file or after its download. A shared countdown then runs the screen's applyMakeup
 * after the last model settles, provided the call is still current and the same screen is
 * attached.
 */
package unnamed;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tmall.wireless.magicmirror.MagicMirrorActivity;
import com.tmall.wireless.magicmirror.data.MagicMirrorDataManager;
import com.tmall.wireless.magicmirror.data.MagicMirrorModelData;
import com.tmall.wireless.magicmirror.data.file.MagicMirrorModelFileData;

import java.util.ArrayList;

/**
 * Joins the page's makeup plug-in to the open mirror screen. applyMakeup takes the models the page
 * names, [{"cspuid":..., "version":..., "url": model file, "weight": 0 to 1}, ...], resolves each to
 * its file through MagicMirrorDataManager's model maps, downloading the file when it is not there and
 * recording it, and then hands them all to the screen.
 */
public class MagicMirrorEngine {
    private static final MagicMirrorEngine INSTANCE = new MagicMirrorEngine();
    private MagicMirrorActivity activity;

    public static MagicMirrorEngine getInstance() {
        return INSTANCE;
    }

    public void attach(MagicMirrorActivity activity) {
        this.activity = activity;
    }

    public void detach() {
        activity = null;
    }

    /** null without a screen; false when the screen has no algorithm file yet or the list is unreadable. */
    public Boolean applyMakeup(String modelsJson) {
        if (activity == null) {
            return null;
        }
        // Malformed JSON throws a runtime exception, which is logged; models then stays null and
        // the method returns false.
        JSONArray models = null;
        try {
            models = JSON.parseArray(modelsJson);
        } catch (RuntimeException e) {
            Logger.error("MagicMirrorEngine", e.toString());
        }
        if (models == null || MagicMirrorDataManager.mAlgorithmsFileData == null) {
            return false;
        }
        // Captured so that later callbacks go to the screen attached now, and are dropped if
        // detach or another attach has replaced it.
        final MagicMirrorActivity screen = activity;
        // done checks this number with isCurrent, so the items reach the screen only if
        // BeautifyManager still accepts it when the last model settles.
        final int request = BeautifyManager.getInstance().next();
        final ArrayList<MakeupItem> items = new ArrayList<MakeupItem>();
        // One count per model, decremented by done. With three models, two stored and one
        // downloaded, the loop takes it from 3 to 1 and the download's finish takes it to 0 and
        // applies.
        final int[] left = {models.size()};
        Runnable done = () -> {
            if (--left[0] <= 0 && BeautifyManager.getInstance().isCurrent(request) && activity == screen) {
                screen.applyMakeup(items);
            }
        };
        // An empty list never reaches resolve, so done runs once here and hands the screen an
        // empty list.
        if (models.isEmpty()) {
            done.run();
        }
        for (int i = 0; i < models.size(); i++) {
            resolve(models.getJSONObject(i), items, done);
        }
        return true;
    }

    private void resolve(JSONObject model, final ArrayList<MakeupItem> items, final Runnable done) {
        final String cspuid = model.getString("cspuid"), version = model.getString("version"), url = model.getString("url");
        final float weight = model.getFloatValue("weight");
        MagicMirrorModelData known = MagicMirrorDataManager.getInstance().getModelMap(cspuid, version);
        MagicMirrorModelFileData file = known != null ? known.magicMirrorModleFileData
                : MagicMirrorDataManager.getInstance().getModelFileMap(url, version);
        if (file != null && file.checkFile()) {
            // A file found only by url and version is recorded under this cspuid, so the next
            // lookup finds it directly.
            if (known == null) {
                record(file, cspuid, version);
            }
            // Items are added in the order they settle: stored files during the loop, downloads as
            // they finish.
            items.add(new MakeupItem(file.sdCardPath, weight));
            done.run();
            return;
        }
        FileDownloader.getInstance().download(url, new DownloadListener() {
            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onProgress(ProgressSource.Progress event, Object extra) {
            }

            @Override
            public void onDownloadSuccess(String filePath) {
                MagicMirrorModelFileData file = new MagicMirrorModelFileData();
                file.downloadUrl = url;
                file.version = version;
                file.sdCardPath = filePath;
                record(file, cspuid, version);
                items.add(new MakeupItem(filePath, weight));
            }

            @Override
            public void onDownloadError(String msg) {
                Logger.error("MagicMirrorEngine", url + ": " + msg);
            }

            // The countdown happens here rather than in onDownloadSuccess, so a failed download
            // still counts down; only a success adds an item, and the screen gets the rest.
            @Override
            public void onDownloadFinished(boolean downloadSuccess) {
                done.run();
            }
        });
    }

    /**
     * Ties the file to the cspuid, the version and the current algorithms version, and enters it
     * in both of the manager's maps.
     */
    private static void record(MagicMirrorModelFileData file, String cspuid, String version) {
        MagicMirrorModelData model = new MagicMirrorModelData();
        model.cspuid = cspuid;
        model.cspuVersion = version;
        model.algorithmsVersion = MagicMirrorDataManager.mAlgorithmsFileData.version;
        model.magicMirrorModleFileData = file;
        file.addCspuIdVersion(cspuid);
        MagicMirrorDataManager.getInstance().addModelFileMap(file);
        MagicMirrorDataManager.getInstance().addModelMap(model);
    }
}
