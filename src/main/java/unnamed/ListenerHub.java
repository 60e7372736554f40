/*
 * Registry of frame listeners that passes camera events on to them. Every add, remove and notify
 * runs under one ReentrantLock, so registration changes wait until a notification has finished
 * walking the list. Listener callbacks run on the notifying thread while that lock is held. Adding
 * ignores null and duplicates; removing ignores null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ListenerHub {
    /**
     * The capacity of 5 is only the initial size; the list grows as needed. Insertion order sets
     * the notification order.
     */
    private final List<ListenerHub.FrameListener> listeners = new ArrayList(5);
    private ReentrantLock lock = new ReentrantLock();

    /**
     * onFrame receives the raw frame with its viewport, capture size, camera index, facing and
     * window rotation. onPreviewStopped is sent through notifyPreviewStopped.
     */
    interface FrameListener {
        void onPreviewStopped();

        void onFrame(int[] viewPort, int captureWidth, int captureHeight, int cameraIndex, boolean cameraIsFrontFacing, byte[] frame, int windowRotation);
    }

    void addListener(ListenerHub.FrameListener listener) {
        if (listener != null) {
            ReentrantLock hubLock = this.lock;
            hubLock.lock();

            try {
                // contains compares with equals, so a listener equal to one already registered is
                // not added a second time.
                if (!this.listeners.contains(listener)) {
                    this.listeners.add(listener);
                }
            } finally {
                hubLock.unlock();
            }
        }

    }

    void removeListener(ListenerHub.FrameListener listener) {
        if (listener != null) {
            ReentrantLock hubLock = this.lock;
            hubLock.lock();

            try {
                // Removes the first equal entry; removing a listener that was never registered
                // changes nothing.
                this.listeners.remove(listener);
            } finally {
                hubLock.unlock();
            }
        }

    }

    public void notifyPreviewConfig(final int[] viewPort, final int captureWidth, final int captureHeight, final int rate, final boolean cameraIsFrontFacing) {
        ReentrantLock hubLock = this.lock;
        hubLock.lock();

        try {
            // Walks the listeners without passing the preview config on to them
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                iterator.next();
            }
        } finally {
            hubLock.unlock();
        }

    }

    public void notifyPreviewStopped() {
        ReentrantLock hubLock = this.lock;
        hubLock.lock();

        try {
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                ListenerHub.FrameListener listener = (ListenerHub.FrameListener) iterator.next();
                // Runs while the lock is held, so a slow listener delays every other add, remove
                // and notify on this hub.
                listener.onPreviewStopped();
            }
        } finally {
            hubLock.unlock();
        }

    }

    public void notifyFrame(final int[] viewPort, final int captureWidth, final int captureHeight, final int cameraIndex, final boolean cameraIsFrontFacing, final byte[] frame, final int windowRotation) {
        ReentrantLock hubLock = this.lock;
        hubLock.lock();

        try {
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                ListenerHub.FrameListener listener = (ListenerHub.FrameListener) iterator.next();
                // The same frame array goes to every listener in turn, so a listener that writes
                // into it changes what the later listeners see.
                listener.onFrame(viewPort, captureWidth, captureHeight, cameraIndex, cameraIsFrontFacing, frame, windowRotation);
            }
        } finally {
            hubLock.unlock();
        }

    }
}
