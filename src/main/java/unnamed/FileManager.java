/*
 * Stateless singleton wrapping single-path File checks and deletes.
 */
package unnamed;

import java.io.File;

/**
 * The mirror's checks on its downloaded files.
 */
public class FileManager {
    private static final FileManager INSTANCE = new FileManager();

    public static FileManager getInstance() {
        return INSTANCE;
    }

    /**
     * Uses isFile, so a directory at the path reports false.
     */
    public boolean exists(String path) {
        return new File(path).isFile();
    }

    public boolean delete(String path) {
        return new File(path).delete();
    }
}
