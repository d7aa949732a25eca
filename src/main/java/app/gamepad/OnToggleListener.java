package app.gamepad;

/** State-change callback fired when the toggle is tapped. */
public interface OnToggleListener { void onToggled(boolean isOn); }
