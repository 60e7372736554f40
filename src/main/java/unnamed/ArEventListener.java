/*
 * Adapts UI event callbacks to an AR model. Event code 1 makes the held model show an error page
 * through jumpError, and every other code is ignored.
 */
package unnamed;

import com.tmall.wireless.common.ui.ITMUIEventListener;
import com.tmall.wireless.tidaar.model.ARRealizeModel;

public class ArEventListener implements ITMUIEventListener {
    private ARRealizeModel model;

    public ArEventListener(ARRealizeModel model) {
        this.model = model;
    }

    @Override
    public EventResult onTrigger(int eventCode, Object data) {
        switch (eventCode) {
            case 1:
                this.model.jumpError("亲,数据初始化异常");
                break;
            default:
                break;
        }

        // The callback gives no EventResult back for any code.
        return null;
    }
}
