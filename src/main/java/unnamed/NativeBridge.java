/*
 * Static entry that asks NativeInterface to load its native libraries.
 */
package unnamed;

import com.telmemex.tmall.ear.ar.NativeInterface;

public class NativeBridge {
    public static void load() {
        NativeInterface.loadNativeLibraries();
    }
}
