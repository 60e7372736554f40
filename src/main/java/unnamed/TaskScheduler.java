package unnamed;

/** Runs named tasks in the background, one after another. */
public class TaskScheduler {
    public static void schedule(NamedTask task) {
        BackgroundRunner.runInBackground(task);
    }
}
