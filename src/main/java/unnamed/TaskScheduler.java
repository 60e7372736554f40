package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs named tasks one after another on a background thread. */
public class TaskScheduler {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void schedule(NamedTask task) {
        EXECUTOR.execute(task);
    }
}
