package unnamed;

/**
 * Set by the app once it has set up the WindVane SDK; ArPluginView makes its own web view only after that.
 */
public class WindVaneInit {
    public static boolean initialized;
}
