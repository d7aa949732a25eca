package app.gamepad;

/** No-op implementation. */
public final class NoOpRendererSettings implements Callback {
    /**
     * Both callbacks drop their input, so stretch and touch changes have no effect.
     */
    @Override public void onEnabledChanged(boolean enabled) {}
    @Override public void onBoundsChanged(int i, int x, int y, int w, int h, int r, int g) {}
}
