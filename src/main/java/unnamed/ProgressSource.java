package unnamed;

/**
 * What a transfer reports as it goes.
 */
public class ProgressSource {
    /** Chunk index of chunks of size bytes, out of total bytes. */
    public static class Progress {
        private final int index;
        private final int size;
        private final int total;

        public Progress(int index, int size, int total) {
            this.index = index;
            this.size = size;
            this.total = total;
        }

        public int getIndex() {
            return index;
        }

        public int getSize() {
            return size;
        }

        public int getTotal() {
            return total;
        }
    }
}
