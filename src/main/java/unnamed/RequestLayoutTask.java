package unnamed;

import android.view.View;

/**
 * Requests a layout of the view on the thread that runs the task.
 */
public class RequestLayoutTask implements Runnable {
    private View view;

    public RequestLayoutTask(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.requestLayout();
    }
}
