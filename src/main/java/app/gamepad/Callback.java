package app.gamepad;

/** Receives enabled-state changes and bounds updates. */
public interface Callback {
	void onEnabledChanged(boolean enabled);

	void onBoundsChanged(int screenWidth, int screenHeight, int aspectWidth, int aspectHeight, int orientation, int displayLeft, int displayTop);
}
