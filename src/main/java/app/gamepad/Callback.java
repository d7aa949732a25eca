package app.gamepad;

/** Receives the stretch flag and the pad state. */
public interface Callback {
	void onStretchChanged(boolean stretch);

	void onPadChanged(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger);
}
