package app.gamepad;

/** No-op implementation. */
public final class NoOpRendererSettings implements Callback {
    /**
     * Both callbacks drop their input, so stretch and pad changes have no effect.
     */
    @Override public void onStretchChanged(boolean stretch) {}
    @Override public void onPadChanged(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger) {}
}
