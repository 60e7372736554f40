/*
 * Runs a Runnable off the main thread through a one-off AsyncTask; a null runnable is ignored, and
 * no result or completion callback comes back.
 */
package unnamed;

import android.os.AsyncTask;

public class BackgroundRunner {

    public static void runInBackground(final Runnable runnable) {
        if (runnable != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    runnable.run();
                    return null;
                }
            }.execute();
        }
    }
}
