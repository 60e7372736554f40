/*
 * Each constant copies the R value of the same name, grouped in nested classes named like R's own,
 * so MagicMirrorResource.id.glsv stands where R.id.glsv would. The classes hold only these
 * constants, with no methods or instance state.
 */
package unnamed;

import com.tmall.wireless.R;

/**
 * The beauty mirror's resource ids, taken from the R that aapt makes for the bundle.
 */
public final class MagicMirrorResource {
    /**
     * Three layout ids, each equal to R.layout's field of the same name.
     */
    public static final class layout {
        public static final int magic_mirror = R.layout.magic_mirror;
        public static final int magic_mirror_fragment_shader = R.layout.magic_mirror_fragment_shader;
        public static final int magic_mirror_fragment_shader_dynamic = R.layout.magic_mirror_fragment_shader_dynamic;
    }

    /**
     * Twelve view ids, each equal to R.id's field of the same name.
     */
    public static final class id {
        public static final int magic_mirror_back_btn = R.id.magic_mirror_back_btn;
        public static final int magic_mirror_btn_group = R.id.magic_mirror_btn_group;
        public static final int magic_mirror_camera_btn = R.id.magic_mirror_camera_btn;
        public static final int magic_mirror_fragment = R.id.magic_mirror_fragment;
        public static final int magic_mirror_progress_layout = R.id.magic_mirror_progress_layout;
        public static final int magic_mirror_progress_text = R.id.magic_mirror_progress_text;
        public static final int magic_mirror_takephoto_btn = R.id.magic_mirror_takephoto_btn;
        public static final int magic_mirror_webview = R.id.magic_mirror_webview;
        public static final int magic_mirror_webview_layout = R.id.magic_mirror_webview_layout;
        public static final int magic_mirror_webviewzoom_btn = R.id.magic_mirror_webviewzoom_btn;
        public static final int glsv = R.id.glsv;
        public static final int hole = R.id.hole;
    }

    /**
     * Three string resource ids, each equal to R.string's field of the same name.
     */
    public static final class string {
        public static final int algorithms_version = R.string.algorithms_version;
        public static final int magic_mirror_algorithms_download = R.string.magic_mirror_algorithms_download;
        public static final int magic_mirror_algorithms_updata = R.string.magic_mirror_algorithms_updata;
    }

    /**
     * Two drawable ids, each equal to R.drawable's field of the same name.
     */
    public static final class drawable {
        public static final int magic_mirror_fold = R.drawable.magic_mirror_fold;
        public static final int magic_mirror_unfold = R.drawable.magic_mirror_unfold;
    }
}
