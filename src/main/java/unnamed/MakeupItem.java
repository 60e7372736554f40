package unnamed;

/**
 * One makeup on the face: the beauty engine's model file for it and how strongly it is applied (0 to 1).
 */
public class MakeupItem {
    public final String path;
    public final float weight;

    public MakeupItem(String path, float weight) {
        this.path = path;
        this.weight = weight;
    }
}
