package unnamed;

/**
 * Helper class for creating pools of objects. An example use looks like this:
 * <pre>
 * public class MyPooledClass {
 *
 *     private static final SynchronizedPool<MyPooledClass> sPool =
 *             new SynchronizedPool<MyPooledClass>(10);
 *
 *     public static MyPooledClass obtain() {
 *         MyPooledClass instance = sPool.acquire();
 *         return (instance != null) ? instance : new MyPooledClass();
 *     }
 *
 *     public void recycle() {
 *          // Clear state if needed.
 *          sPool.release(this);
 *     }
 *
 *     . . .
 * }
 * </pre>
 */
public class Pools {

    // Hide constructor
    private Pools() {
    }

    /**
     * Simple (non-synchronized) pool of objects.
     *
     * @param <T> The pooled type.
     */
    public static class SimplePool<T> {

        /**
         * Pooled instances occupy slots 0..size-1; slots from size upward are null.
         */
        private final Object[] items;

        private int size;

        /**
         * Creates a new instance.
         *
         * @param maxPoolSize The max pool size.
         * @throws IllegalArgumentException If the max pool size is not greater than zero.
         */
        public SimplePool(int maxPoolSize) {
            // A zero or negative size would leave no slot at all.
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            items = new Object[maxPoolSize];
        }

        @SuppressWarnings("unchecked")
        public T acquire() {
            if (size > 0) {
                final int lastPooledIndex = size - 1;
                T instance = (T) items[lastPooledIndex];
                // The slot is cleared so the pool holds no reference to an instance it has handed
                // out.
                items[lastPooledIndex] = null;
                size--;
                return instance;
            }
            return null;
        }

        /**
         * Returns false when the pool is full; the instance is then not kept.
         */
        public boolean release(T instance) {
            // The same instance released twice fails here instead of being handed out to two
            // callers.
            if (isInPool(instance)) {
                throw new IllegalStateException("Already in the pool!");
            }
            boolean succes = true;
            if (size < items.length) {
                items[size] = instance;
                size++;
            } else {
                succes = false;
            }
            return succes;
        }

        /**
         * Compares by identity with a linear scan over the pooled slots.
         */
        private boolean isInPool(T instance) {
            for (int i = 0; i < size; i++) {
                if (items[i] == instance) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Synchronized pool of objects.
     *
     * @param <T> The pooled type.
     */
    public static class SynchronizedPool<T> extends SimplePool<T> {
        /**
         * A private lock object, so outside code cannot hold the monitor that guards the pool.
         */
        private final Object lock = new Object();

        /**
         * Creates a new instance.
         *
         * @param maxPoolSize The max pool size.
         * @throws IllegalArgumentException If the max pool size is not greater than zero.
         */
        public SynchronizedPool(int maxPoolSize) {
            super(maxPoolSize);
        }

        @Override
        public T acquire() {
            synchronized (lock) {
                return super.acquire();
            }
        }

        @Override
        public boolean release(T element) {
            synchronized (lock) {
                // The duplicate check in the base release runs inside this lock too.
                return super.release(element);
            }
        }
    }
}
