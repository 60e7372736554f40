/*
 * Parts are parsed as integers and compared from the left, and the first unequal pair decides; a
 * non-numeric part throws NumberFormatException.
 */
package unnamed;

/**
 * Compares dotted version numbers ("1.10" is newer than "1.9"; a missing part counts as 0).
 */
public class VersionUtils {
    public static boolean isNewer(String version, String than) {
        String[] versionParts = version.split("\\."), thanParts = than.split("\\.");
        for (int i = 0; i < Math.max(versionParts.length, thanParts.length); i++) {
            int versionPart = i < versionParts.length ? Integer.parseInt(versionParts[i]) : 0, thanPart = i < thanParts.length ? Integer.parseInt(thanParts[i]) : 0;
            if (versionPart != thanPart) {
                return versionPart > thanPart;
            }
        }
        // Equal versions, such as "1.0" and "1", are not newer.
        return false;
    }
}
