package np.dcc.protect;

/**
 * Stand-in for the runtime of a code protector, which can't be had here. The real runtime loads
 * the protected native code; this one has nothing to load.
 */
public final class EntryPoint {
    public static void stub(int id) {
    }
}
