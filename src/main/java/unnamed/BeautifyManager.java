package unnamed;

/**
 * Keeps which makeup request of the page is the current one: makeup whose files arrive after a
 * newer request, or after release(), is not applied.
 */
public final class BeautifyManager {
    private static final BeautifyManager INSTANCE = new BeautifyManager();
    private int current;

    public static BeautifyManager getInstance() {
        return INSTANCE;
    }

    public synchronized int next() {
        return ++current;
    }

    public synchronized boolean isCurrent(int request) {
        return request == current;
    }

    public synchronized void release() {
        current++;
    }
}
