/*
 * A Runnable that carries a name fixed at construction; subclasses supply run.
 */
package unnamed;

public abstract class NamedTask implements Runnable {
    public final String name;

    public NamedTask(String name) {
        this.name = name;
    }
}
