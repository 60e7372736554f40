/*
 * Runs listener callbacks on a dedicated HandlerThread, one message at a time in posting order.
 * post queues every item, while postLatest keeps only the newest pending latest-item message, so a
 * busy thread skips stale items.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class SerialHandler<T> {
    private Handler handler;

    public interface Listener<T> {
        void onLatest(T item);

        void onPost(T item);
    }

    public SerialHandler(String name, int priority, final Listener<T> listener) {
        HandlerThread handlerThread = new HandlerThread(name, priority);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        listener.onLatest((T) msg.obj);
                        break;
                    }
                    case 2: {
                        listener.onPost((T) msg.obj);
                        break;
                    }
                }
                return true;
            }
        });
    }

    public void postLatest(T t) {
        // Dropping queued what=1 messages before sending discards older unprocessed items; e.g.
        // three quick postLatest calls while the thread is busy deliver only the third.
        handler.removeMessages(1);
        handler.sendMessage(handler.obtainMessage(1, t));
    }

    public void post(T t) {
        handler.sendMessage(handler.obtainMessage(2, t));
    }
}
